package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Serializable metadata of an annotation draft.
 */
@Serializable
data class AnnotationDraftContent(
    val owner: String,
    val draftId: String,
    val accountId: String,
    val bindingVersion: Long,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val text: String,
    val drawing: String? = null,
    val cueText: String? = null,
    val cueId: String,
    val createdAtMs: Long,
    val state: String = "PREPARED",
    val takeId: String? = null,
    val stem: String? = null,
    val bytes: Long = 0,
    val sha256: String = "",
    val durationMs: Long = 0,
    val preSkipSamples: Int = 0,
    val interrupted: Boolean = false,
    val failure: String? = null,
    val namespace: String = "",
    val entryId: String = "",
    val logicalId: String = "",
)
