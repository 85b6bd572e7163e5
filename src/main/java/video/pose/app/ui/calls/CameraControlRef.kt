/*
 * Adapts the controller's camera-control call to a plain three-argument function, forwarding the
 * kind and both values unchanged.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Reference to [CallController.cameraControl]. */
private class CameraControlRef(private val controller: CallController) : (Int, Float, Float) -> Unit {
    override fun invoke(kind: Int, first: Float, second: Float) {
        controller.cameraControl(kind, first, second)
    }
}
