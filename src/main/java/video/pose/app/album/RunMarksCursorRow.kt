package video.pose.app.album

/**
 * Cursor row of one [owner]: its sequence, generation and last reset time.
 */
data class RunMarksCursorRow(
    val owner: String,
    val seq: Long,
    val generation: Long,
    val resetAtMs: Long,
    val replayOwed: Boolean = false,
)
