package video.pose.app.media

import android.os.SystemClock

/** The two clock reads the capture uses, behind an interface so they can be replaced. */
interface CaptureClocks {
    /** Elapsed realtime in nanoseconds, counting deep sleep. */
    fun elapsedRealtimeNanos(): Long

    /** The monotonic clock in nanoseconds. */
    fun monotonicNanos(): Long

    companion object {
        val SYSTEM: CaptureClocks =
            object : CaptureClocks {
                // Counts time spent in deep sleep, unlike System.nanoTime.
                override fun elapsedRealtimeNanos(): Long = SystemClock.elapsedRealtimeNanos()

                // Its origin is arbitrary, so only differences between two reads mean anything.
                override fun monotonicNanos(): Long = System.nanoTime()
            }
    }
}
