package video.pose.app.interval

/** Принятая заявка на сопряжение. */
data class PairingAcceptanceRow(
    val exchangeId: String,
    val peerDeviceId: String,
    val peerPublicSpkiBase64: String,
    val requestWire: String,
    val responseWire: String,
    val acceptedAt: Long
)
