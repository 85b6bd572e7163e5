/*
 * Renewal command for a preview that carries the PreviewCommand identity fields plus a sequence,
 * validated in init so bad values fail at construction.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class RenewPreview(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    override val previewId: String,
    val sequence: Long,
) : PreviewCommand {
    init {
        requirePreviewIdentity(
            commandId,
            issuerDeviceId,
            cameraId,
            sessionId,
            previewId,
        )
        // Zero and negative values throw IllegalArgumentException, so 1 is the smallest sequence
        // accepted.
        require(sequence > 0) { "sequence must be positive" }
    }
}
