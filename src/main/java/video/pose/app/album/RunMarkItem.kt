package video.pose.app.album

/**
 * One run mark together with the rider, session and run it belongs to, and its [seq].
 */
data class RunMarkItem(
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val mark: RunMarkWire,
    val seq: Long,
)
