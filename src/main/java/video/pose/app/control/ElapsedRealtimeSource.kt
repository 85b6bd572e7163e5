/*
 * Supplies milliseconds since boot, counting deep sleep, as a function value that takes no
 * arguments.
 */
package video.pose.app.control

import android.os.SystemClock

/** Clock source reading `SystemClock.elapsedRealtime`. */
internal object ElapsedRealtimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
