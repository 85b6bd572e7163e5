package video.pose.app

import java.util.concurrent.atomic.AtomicLong

/**
 * Each call reads the counter's current value and never changes it.
 */
private class AtomicLongReader(
    private val counter: AtomicLong,
) : () -> Long {
    override fun invoke(): Long = counter.get()
}
