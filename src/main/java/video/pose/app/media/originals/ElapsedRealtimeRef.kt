package video.pose.app.media.originals

import android.os.SystemClock

/** Clock source for the uploader: `SystemClock.elapsedRealtime()` in milliseconds. */
internal object ElapsedRealtimeRef : () -> Long {
    /**
     * Monotonic and counts deep sleep, so wall-clock changes never shift measured durations.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
