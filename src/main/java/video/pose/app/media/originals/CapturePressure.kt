package video.pose.app.media.originals

import video.pose.app.camera.ForegroundPromotionRegistry

/** Whether a capture holds the device right now: the process is promoted for the camera or a screen capture. */
object CapturePressure {
    fun snapshot(): Boolean =
        ForegroundPromotionRegistry.process.current()?.let { it.camera || it.mediaProjection } == true
}
