package video.pose.app.album

/**
 * A per-channel replay checkpoint, keyed by (owner, [accountId]): [seq] is the highest replay seq applied,
 * [generation] the stream generation that seq belongs to, and [replayOwed] marks a replay still owed.
 */
data class ClipMetadataCursorRow(
    val owner: String,
    val accountId: String,
    val seq: Long,
    val generation: Long = 0,
    val replayOwed: Boolean = false,
)
