/*
 * Holds one annotation draft: the account, binding version, rider, session, run, camera and stream
 * position it belongs to, its text, drawing and cue, plus audio take fields that start at their
 * defaults.
 */
package video.pose.app.album.annotation

data class AnnotationAttachmentDraftRow(
    val owner: String, val draftId: String, val accountId: String,
    val bindingVersion: Long, val riderId: String, val sessionId: String,
    val runId: String, val cameraId: String, val streamId: String,
    val sourcePtsUs: Long, val text: String, val drawing: String?,
    val cueText: String?, val cueId: String, val createdAtMs: Long,
    val state: String = "PREPARED", val takeId: String? = null,
    val stem: String? = null, val bytes: Long = 0, val sha256: String = "",
    val durationMs: Long = 0, val preSkipSamples: Int = 0,
    val interrupted: Boolean = false, val failure: String? = null,
)
