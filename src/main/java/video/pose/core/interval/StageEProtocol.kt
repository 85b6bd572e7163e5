/*
 * Holds protocol identifiers for camera-authority commands and finds the camera context that a
 * command carries, if any.
 */
package video.pose.core.interval

import video.pose.core.control.CameraContext

/** Stage E camera-authority protocol identifiers. */
object StageEProtocol {
    const val COMMAND_PROTOCOL = "recording-intervals-e1"
    const val HTTP_HEADER = "X-Pose-Camera-Protocol"
    const val HTTP_VALUE = "camera-authority-v1"
    /**
     * Both context strings end with a NUL character.
     */
    const val SIGNATURE_CONTEXT = "pose.video/issuer-command/recording-intervals-e1\u0000"
    const val RECEIPT_CONTEXT = "pose.video/camera-receipt/v1\u0000"
    /**
     * Open and close read the context from the command itself, begin and end read it from their
     * plan, and any other command gives null.
     */
    fun contextOf(command: IntervalCommand): CameraContext? = when (command) {
        is OpenSession -> command.cameraContext
        is BeginInterval -> command.plan.cameraContext
        is EndInterval -> command.plan.cameraContext
        is CloseSession -> command.cameraContext
        else -> null
    }
}
