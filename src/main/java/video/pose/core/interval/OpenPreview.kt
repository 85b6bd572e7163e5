/*
 * Defines a serializable command that opens a preview for a camera and session, checking its
 * identity fields and the camera revision it has seen when constructed.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.media.ReceiverCapabilities

@Serializable
public data class OpenPreview(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    override val previewId: String,
    val cameraRevisionSeen: Long,
    val receiver: ReceiverCapabilities,
) : PreviewCommand {
    init {
        requirePreviewIdentity(commandId, issuerDeviceId, cameraId, sessionId, previewId)
        // Zero passes; only a negative revision makes construction throw IllegalArgumentException.
        require(cameraRevisionSeen >= 0) { "cameraRevisionSeen must be nonnegative" }
    }
}
