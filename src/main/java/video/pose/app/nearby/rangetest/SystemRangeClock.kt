package video.pose.app.nearby.rangetest

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Production clock: epoch time, elapsed-realtime, and coroutine delay for sleeping.
 */
object SystemRangeClock : RangeClock {
    /**
     * Wall-clock time can jump when the clock is set; elapsedMs is the one for intervals.
     */
    override fun nowMs(): Long = System.currentTimeMillis()
    /**
     * Keeps counting through deep sleep.
     */
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
    override suspend fun sleep(ms: Long) = delay(ms)
}
