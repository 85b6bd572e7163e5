package video.pose.app.interval

/** Курсоры реконсайла сопряжения для одного «owner». */
data class PairingReconcileCursorRow(
    val owner: String,
    val peerCursor: String,
    val intentCursor: String,
    val offerCursor: String = "",
)
