package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.control.CameraContext
import video.pose.core.media.ReceiverCapabilities

/**
 * Open a session on a camera. Optionally carries the receiver capabilities, the camera context and the capture
 * source; the `sessionId` must name the issuing device as its owner.
 */
@Serializable
public data class OpenSession(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    val receiver: ReceiverCapabilities? = null,
    @Serializable(with = CameraContextSerializer::class)
    val cameraContext: CameraContext? = null,
    val captureSource: String? = null,
) : IntervalCommand {
    /**
     * Opening a session is never part of a run, so runId is always null.
     */
    override val runId: String?
        get() = null

    init {
        // These checks run on every construction, decoding included, so a blank command or camera
        // id throws IllegalArgumentException.
        require(commandId.isNotBlank() && cameraId.isNotBlank())
        // A session is opened by the device that its session id names as owner.
        require(SessionIds.ownerOf(sessionId) == issuerDeviceId) {
            "a session is opened by the owner its identifier names"
        }
        if (cameraContext != null) {
            // A supplied camera context must frame this command; a null context skips the check.
            require(cameraContext.frames(this)) { "camera context does not frame this session command" }
        }
    }
}
