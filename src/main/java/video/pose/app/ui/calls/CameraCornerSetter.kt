/*
 * Adapts the controller's camera-corner setter to a string-taking function, passing each corner
 * straight through.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Reference to [CallController.setCameraCorner]. */
private class CameraCornerSetter(private val controller: CallController) : (String) -> Unit {
    override fun invoke(corner: String) {
        controller.setCameraCorner(corner)
    }
}
