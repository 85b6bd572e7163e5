package video.pose.app.ui

import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.rider.RiderControl

/**
 * Cancels the screen capture session and, only if the cancel succeeded, begins recording
 * through the rider and waits for that to finish.
 */
internal suspend fun recordCameraNow(engine: ScreenCaptureEngine, rider: RiderControl) {
    // When cancel returns false, recording never begins.
    if (engine.cancel()) {
        // Joining makes this function return only after begin completes.
        rider.begin().join()
    }
}
