package video.pose.app.media

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest

/** Frame-start timestamps for the open `TimingCallbacks`, passed to the host's frame listener
 *  while [callbacks] is still the host's current `timing`. */
internal class TimingCaptureCallback(
    private val host: CameraXCaptureHost,
    private val callbacks: CameraXCaptureHost.TimingCallbacks,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureStarted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        timestamp: Long,
        frameNumber: Long,
    ) {
        // Callbacks replaced as the host's timing, or a session on another device, report nothing.
        if (host.timing !== callbacks || session.device !== callbacks.opened) return
        var value = host.probeValue(request)
        if (value != null && !callbacks.probed) {
            // A value seen before the probe finished makes the probe unusable for good.
            callbacks.probeUnusable = true
        }
        // Once marked unusable, every later frame of these callbacks reports a null value.
        if (callbacks.probeUnusable) value = null
        // A listener that throws must not escape into the capture callback.
        runCatching { host.frameListener?.onFrameStarted(frameNumber, timestamp, value) }
    }
}
