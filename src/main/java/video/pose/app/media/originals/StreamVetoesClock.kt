package video.pose.app.media.originals

import android.os.SystemClock

// uses elapsed-realtime, immune to wall-clock jumps
private object StreamVetoesClock : () -> Long {
    /**
     * Milliseconds since boot, including sleep; not comparable with EngineClock's wall-clock
     * values.
     */
    override fun invoke() = SystemClock.elapsedRealtime()
}
