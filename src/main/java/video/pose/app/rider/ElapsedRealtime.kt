package video.pose.app.rider

import android.os.SystemClock

/** Clock source backed by [SystemClock.elapsedRealtime]. */
internal object ElapsedRealtime : () -> Long {
    /**
     * Milliseconds since boot, counting deep sleep; wall-clock changes never move it.
     */
    override fun invoke() = SystemClock.elapsedRealtime()
}
