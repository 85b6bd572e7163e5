package video.pose.core.interval

import kotlinx.serialization.Serializable

/** Command that closes the preview with the given id. */
@Serializable
data class ClosePreview(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    override val previewId: String,
) : PreviewCommand {
    /**
     * Init blocks also run when kotlinx.serialization decodes, so decoded commands pass this check
     * too.
     */
    init {
        requirePreviewIdentity(commandId, issuerDeviceId, cameraId, sessionId, previewId)
    }
}
