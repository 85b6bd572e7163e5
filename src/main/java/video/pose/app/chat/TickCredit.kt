package video.pose.app.chat

import java.util.concurrent.atomic.AtomicInteger

/**
 * Lock-free live-credit counter, bounded under concurrent use.
 *
 * `tryAcquire` grants UNLESS the held count already reached [max]; it never pre-reserves a slot
 * and rolls it back. A [java.util.concurrent.atomic.AtomicInteger.compareAndSet] loop cannot
 * overcommit: every success is a distinct observed-below-cap value.
 */
class TickCredit(private val max: Int) {
    /**
     * The count rises only through tryAcquire; release lowers it unconditionally.
     */
    private val held = AtomicInteger(0)

    /** @return false if [max] credits are already held. Succeeds for at most [max] callers. */
    fun tryAcquire(): Boolean {
        while (true) {
            val current = held.get()
            // A max of zero or less never grants.
            if (current >= max) return false
            // A lost race rereads the count and retries.
            if (held.compareAndSet(current, current + 1)) return true
        }
    }

    fun release() {
        // Call only after a successful tryAcquire, or held drops below the granted count and later
        // acquires can exceed max.
        held.decrementAndGet()
    }

    /** Credits currently held. */
    val outstanding: Int
        get() = held.get()
}
