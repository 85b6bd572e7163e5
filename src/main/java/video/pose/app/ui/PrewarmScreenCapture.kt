package video.pose.app.ui

import video.pose.app.media.ScreenCaptureEngine

/**
 * Prewarms the screen capture engine with the current screen quality setting and
 * orientation. No-op without an engine.
 */
internal suspend fun prewarmScreenCapture(engine: ScreenCaptureEngine?, host: RecordModeHost, landscape: Boolean) {
    if (engine == null) {
        return
    }
    // The quality is read once, here; later setting changes do not reach this prewarm.
    engine.prewarm(host.settings.screenQuality.value, landscape)
}
