package video.pose.app

import video.pose.app.camera.CaptureController
import video.pose.app.media.CapturePlans

// Ignores its inputs; it only signals that one of the camera status sources changed.
internal class CameraStatusSource :
    suspend (Long?, CaptureController.State, CapturePlans.Status, Long, Any?) -> Unit {
    /**
     * Returns Unit for any input, so callers only learn that an emission happened.
     */
    override suspend fun invoke(
        first: Long?,
        state: CaptureController.State,
        status: CapturePlans.Status,
        time: Long,
        extra: Any?
    ) = Unit
}
