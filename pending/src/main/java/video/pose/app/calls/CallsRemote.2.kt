package video.pose.app.calls

import java.io.IOException
import kotlinx.coroutines.delay

/** How long to keep retrying while the lane reports it is busy. */
const val BUSY_WAIT_MS = 3_000

/** How long to keep retrying while a recording call is still holding the lane. */
const val RECORDING_WAIT_MS = 15_000

/** Retry [block] for up to [maxWaitMs], but only while it fails with the outstanding call limit. */
suspend fun <T> retryWhileLaneBusy(
    maxWaitMs: Int,
    stepMs: Long = 250,
    delayFn: suspend (Long) -> Unit = { delay(it) },
    block: suspend () -> T
): T {
    var waited = 0L
    while (true) {
        try {
            return block()
        } catch (e: IOException) {
            // Only delay time counts toward maxWaitMs, not time spent in block; with 3000 and a
            // 250 step, block runs at most 13 times before the error is rethrown.
            if (e.message?.contains("outstanding call limit") != true || waited >= maxWaitMs) {
                throw e
            }
            delayFn(stepMs)
            waited += stepMs
        }
    }
}
