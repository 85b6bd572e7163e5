package video.pose.app.album

/** Storage-shaped cue-card row. */
data class CueCardRow(
    val owner: String,
    val id: String,
    val text: String,
    val sessionId: String?,
    val runId: String?,
    val pinned: Boolean,
    val pinnedAtMs: Long,
    val createdAtMs: Long,
    val cameraId: String? = null,
    val streamId: String? = null,
    val sourcePtsUs: Long? = null,
    val doneAtMs: Long? = null,
    val sharedValueJson: String? = null,
)
