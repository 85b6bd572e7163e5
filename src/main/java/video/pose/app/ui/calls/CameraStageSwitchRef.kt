/*
 * Wraps the controller's camera switch as a no-argument function for the camera stage to call.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Camera-stage reference to [CallController.switchCamera]. */
private class CameraStageSwitchRef(private val controller: CallController) : () -> Unit {
    override fun invoke() {
        controller.switchCamera()
    }
}
