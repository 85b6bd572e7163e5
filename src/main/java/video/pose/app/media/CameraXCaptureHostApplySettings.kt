package video.pose.app.media

import android.util.Log
import androidx.camera.core.Camera
import video.pose.core.protocol.CameraSettingsPayload

/** Apply a camera-settings command. A zoom the camera control refuses is logged and the
 *  focus part of the same command still applies. */
internal fun CameraXCaptureHost.applySettings(
    request: CameraSettingsPayload,
    cam: Camera,
) {
    request.zoom?.let { requested ->
        // Clamp to the device range when the camera reports one.
        val zoomState = cam.cameraInfo.zoomState.value
        val ratio =
            if (zoomState != null) {
                // For example, a request of 12.0 with a reported range of 1.0 to 8.0 becomes 8.0.
                requested.coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
            } else {
                requested
            }
        // A throw here is logged and does not stop the focus part below.
        runCatching { cam.cameraControl.setZoomRatio(ratio) }
            .onFailure { e -> Log.w("posevideo", "zoom $ratio refused: ${e.message}") }
    }
    val fx = request.focusX
    val fy = request.focusY
    // Both coordinates are needed; a lone focusX or focusY is ignored and only the lock flag is
    // looked at.
    if (fx != null && fy != null) {
        focusAt(cam, fractionPoint(fx, fy), request.focusLock == true)
    } else if (request.focusLock == true) {
        // A lock command without its own point keeps the last one, or the centre.
        focusAt(cam, lastFocusPoint ?: CameraXCaptureHost.CENTRE_POINT, true)
    } else if (request.focusLock == false) {
        // The lock state is cleared only when cancelling did not throw.
        runCatching { cam.cameraControl.cancelFocusAndMetering() }.onSuccess {
            focusLocked = false
            focusState = null
        }
    }
}
