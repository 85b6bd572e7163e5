/*
 * Holds one safe-output job as a flat record: ids, source digest and JSON, attempt count, stage
 * and status text, optional permit, inventory, proof and publication JSON, failure text, and
 * millisecond times.
 */
package video.pose.app.album.recording

data class RecordingSafeOutputJobRow(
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
    val permitJson: String?,
    val inventoryJson: String?,
    val proofJson: String?,
    val publicationJson: String?,
    val failure: String?,
    val createdAtMs: Long,
    val changedAtMs: Long,
)
