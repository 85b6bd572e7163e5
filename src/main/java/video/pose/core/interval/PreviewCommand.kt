package video.pose.core.interval

import kotlinx.serialization.Serializable

/** Preview commands: open, renew and close. */
@Serializable
sealed interface PreviewCommand {
    /**
     * Sealed, so all implementations lie in this module and package, which lets serialization pick
     * the concrete subtype.
     */
    val cameraId: String
    val commandId: String
    val issuerDeviceId: String
    val previewId: String
    val sessionId: String
}
