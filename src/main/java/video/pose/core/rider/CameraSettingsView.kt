package video.pose.core.rider

import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload

/**
 * Compares the requested camera settings with those reported as applied.
 */
data class CameraSettingsView(
    val requested: CameraSettingsPayload?,
    val applied: CameraSettingsApplied?,
) {
    /**
     * True when nothing has been applied yet for a request, when the requested
     * zoom is missing from or differs from the applied one, or when both sides
     * report a focus lock and they differ.
     */
    val pending: Boolean
        get() {
            // No request means nothing to wait for, even when nothing is applied.
            val r = requested ?: return false
            val a = applied ?: return true
            val zoomPending = isZoomFar(r.zoom, a.zoom)
            // A focus lock absent on either side is ignored and never makes the view pending.
            val focusPending = r.focusLock != null && a.focusLock != null && r.focusLock != a.focusLock
            return zoomPending || focusPending
        }

    /**
     * Example: want 2.0 and got 2.005 differ by 0.005, within tolerance, so not pending.
     */
    private fun isZoomFar(want: Float?, got: Float?): Boolean =
        want != null && (got == null || kotlin.math.abs(want - got) > ZOOM_TOLERANCE)

    companion object {
        /** Tolerance for comparing a requested float zoom with an applied echo. */
        const val ZOOM_TOLERANCE = 0.01f
    }
}
