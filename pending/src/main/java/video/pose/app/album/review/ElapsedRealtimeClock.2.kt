package video.pose.app.album.review

import android.os.SystemClock

/**
 * Monotonic milliseconds since boot, counting sleep, unaffected by wall-clock changes.
 */
internal object ElapsedRealtimeClock : Function0<Long> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
