package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Portable cue/log entry body.
 */
@Serializable
data class CueContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val text: String,
    val clipRef: String? = null,
    val sessionId: String? = null,
    val runId: String? = null,
    val cameraId: String? = null,
    val streamId: String? = null,
    val sourcePtsUs: Long? = null,
    val pinned: Boolean = false,
    val pinnedAtMs: Long = 0,
    val createdAtMs: Long = 0,
    val doneAtMs: Long? = null,
)
