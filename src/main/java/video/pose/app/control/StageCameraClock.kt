/*
 * Gives the camera a monotonic boot-time clock that keeps counting through deep sleep.
 */
package video.pose.app.control

import android.os.SystemClock

/** The camera's clock: `SystemClock.elapsedRealtime`. */
internal object StageCameraClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
