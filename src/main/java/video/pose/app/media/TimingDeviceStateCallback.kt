package video.pose.app.media

import android.hardware.camera2.CameraDevice
import video.pose.core.media.ServiceOffsetPrior

/** Device state transitions for the open `TimingCallbacks`. `onOpened` builds the offset
 *  prior and notifies the listener; any other transition marks the callbacks lost.
 *  `host.timing` is consulted only for the listener call, which runs only while the
 *  callbacks are still current. */
internal class TimingDeviceStateCallback(
    private val host: CameraXCaptureHost,
    private val callbacks: CameraXCaptureHost.TimingCallbacks,
) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) {
        val after = host.offsetEnclosure()
        callbacks.deviceDiag("device_opened", device)
        // The prior starts at the first read of `before` and ends at the last read of the
        // enclosure taken just after opening.
        val p = ServiceOffsetPrior(callbacks.before.first, after.last, false)
        callbacks.opened = device
        callbacks.prior = p
        // Each open restarts the probe, while an earlier `probeUnusable` stays as it was.
        callbacks.probed = false
        // The fields above are set even on callbacks that are no longer current; only the listener
        // call is skipped.
        if (host.timing === callbacks) {
            runCatching { host.frameListener?.onDeviceOpened(p) }
        }
    }

    override fun onClosed(device: CameraDevice) {
        callbacks.deviceDiag("device_closed", device)
        // Closed, disconnected and error all end the callbacks the same way.
        callbacks.lost(device)
    }

    override fun onDisconnected(device: CameraDevice) {
        callbacks.deviceDiag("device_disconnected", device)
        callbacks.lost(device)
    }

    override fun onError(
        device: CameraDevice,
        error: Int,
    ) {
        callbacks.deviceDiag("device_error", device, "error" to error)
        callbacks.lost(device)
    }
}
