/*
 * Supplies a getter for milliseconds since boot, counting time spent asleep.
 */
package video.pose.app

import android.os.SystemClock

private object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
