/*
 * Wraps the controller's camera switch as a no-argument function for picture-in-picture to call.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Picture-in-picture reference to [CallController.switchCamera]. */
private class PictureSwitchCameraRef(private val controller: CallController) : () -> Unit {
    override fun invoke() {
        controller.switchCamera()
    }
}
