/*
 * Supplies milliseconds since boot, deep sleep included, as a callable clock.
 */
package video.pose.app

import android.os.SystemClock

internal object LaunchPrefetchClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
