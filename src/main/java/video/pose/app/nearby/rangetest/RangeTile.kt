package video.pose.app.nearby.rangetest

/**
 * Pure model: one tile, one line format, many carriers (BLE, WiFi).
 */
data class RangeTile(
    val carrier: String,
    val label: String,
    val state: String,            // "up" / "connecting" / other states shown as lost
    val rssiAdv: Int? = null,
    val rssiConn: Int? = null,
    val rssiPeer: Int? = null,
    val rttP50: Long? = null,
    val rttMax: Long? = null,
    val deadlinePct: Int = 0,
    val downBps: Int = 0,
    val upBps: Int = 0,
    val samples: Int = 0,
    val note: String? = null,
) {
    /** Colour comes from state — the one palette all carriers share. */
    val tone: Tone get() = when {
        // Checked before the "up" test so a link still forming shows amber rather than red.
        state == CONNECTING -> Tone.AMBER
        state != "up" -> Tone.RED
        // Applies only to an up link: 19 stays green, 20 and above turns amber.
        deadlinePct >= 20 -> Tone.AMBER
        else -> Tone.GREEN
    }

    enum class Tone { GREEN, AMBER, RED }

    companion object {
        const val CONNECTING = "connecting"
    }
}
