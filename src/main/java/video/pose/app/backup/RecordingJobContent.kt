/*
 * Holds one recording job as a serializable value: its identifiers, source digest and JSON,
 * attempt count, stage, status, timestamps, and optional JSON payloads and failure text.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization codec lets fields with defaults be absent from decoded input, while
 * every field without a default must be present.
 */
@Serializable
data class RecordingJobContent(
    val owner: String,
    val outputId: String,
    val streamId: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val sourceDigest: String,
    val sourceJson: String,
    val attempt: Long,
    val stage: String,
    val status: String,
    val permitJson: String? = null,
    val inventoryJson: String? = null,
    val proofJson: String? = null,
    val publicationJson: String? = null,
    val failure: String? = null,
    val createdAtMs: Long,
    val changedAtMs: Long,
    val namespace: String = "",
    val entryId: String = "",
    val logicalId: String = "",
)
