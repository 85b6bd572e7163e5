/*
 * Exposes the controller's busy check as a plain function value, re-queried on every call.
 */
package video.pose.app.camera

/** Reference to [CaptureController.captureBusy]. */
class CaptureBusyCheck(private val controller: CaptureController) : () -> Boolean {
    override fun invoke(): Boolean = controller.captureBusy()
}
