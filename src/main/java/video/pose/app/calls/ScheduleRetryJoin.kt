package video.pose.app.calls

import kotlinx.coroutines.delay

/** Re-enters the join after the attempt's backoff. */
internal suspend fun CallController.scheduleRetryJoin(attempt: Int) {
    delay(CallController.backoffMs(attempt))
    attemptJoin(attempt)
}
