/*
 * Holds one camera run's issuer, source, context, plan and acceptance data as an immutable value
 * compared field by field.
 */
package video.pose.app.control

/**
 * Only groupId, generation, issuerName and groupName are nullable, and no field has a default, so
 * every other field must be supplied.
 */
data class CameraRunAuthorityRow(
    val owner: String,
    val cameraId: String,
    val sessionId: String,
    val runId: String,
    val issuerDeviceId: String,
    val sourceJson: String,
    val groupId: String?,
    val generation: Long?,
    val contextJson: String,
    val issuerPublicSpki: String,
    val issuerKeyFingerprint: String,
    val planDigest: String,
    val beginCommandId: String,
    val beginDigest: String,
    val acceptanceReceipt: String,
    val acceptedAtMs: Long,
    val issuerName: String?,
    val groupName: String?,
)
