package video.pose.app.album

/** A run's trim range, keyed by owner, session and run id. */
data class RunTrimRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val fromMs: Long,
    val toMs: Long,
)
