package video.pose.app.chat

/**
 * Real-time cadence: each call hands out the next frame slot,
 * [frameNanos] after the previous one.
 */
class TalkPacer(
    private val frameNanos: Long = 10_000_000,
    private val nowNanos: () -> Long = System::nanoTime,
) {
    private var next = 0L

    fun start(at: Long = nowNanos()) {
        next = at
    }

    /** Reserve one content-frame slot and return how long to wait. */
    fun waitNanos(at: Long = nowNanos()): Long {
        // The slot is reserved even when the caller is late, so the schedule never drifts. A late
        // caller waits 0, and the following slots come back-to-back until it catches up.
        val wait = next - at
        next += frameNanos
        return if (wait > 0) wait else 0
    }
}
