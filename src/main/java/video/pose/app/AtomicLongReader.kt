package video.pose.app

import java.util.concurrent.atomic.AtomicLong

/**
 * Each call reads the counter's current value and never changes it.
 */
// Turns a counter into a getter that reads its current value on each call.
class AtomicLongReader(
    private val counter: AtomicLong,
) : () -> Long {
    override fun invoke(): Long = counter.get()
}
