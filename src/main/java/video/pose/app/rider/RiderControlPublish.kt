package video.pose.app.rider

import kotlinx.coroutines.delay

/** Waits the given time, clamped to 50 ms .. 10 min, then recomputes. */
internal suspend fun RiderControl.recomputeAfter(wait: Long) {
    // A zero or negative wait becomes 50 ms; 600000 ms is 10 minutes.
    delay(wait.coerceIn(50L, 600000L))
    recompute()
}
