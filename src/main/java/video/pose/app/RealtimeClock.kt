/*
 * Supplies SystemClock.elapsedRealtime as a function, giving milliseconds since boot, including
 * deep sleep.
 */
package video.pose.app

import android.os.SystemClock

internal object RealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
