/*
 * Supplies milliseconds since boot, including deep sleep, from Android's monotonic clock.
 */
package video.pose.app.media.playback

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
