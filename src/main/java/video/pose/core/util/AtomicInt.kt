/*
 * Wraps an AtomicInteger so threads can share one counter; incrementAndGet and decrementAndGet
 * return the value after the change.
 */
package video.pose.core.util

import java.util.concurrent.atomic.AtomicInteger

/** Thread-safe int. */
class AtomicInt(initial: Int = 0) {
    private val impl = AtomicInteger(initial)
    fun get(): Int = impl.get()
    fun set(value: Int) = impl.set(value)
    fun incrementAndGet(): Int = impl.incrementAndGet()
    fun decrementAndGet(): Int = impl.decrementAndGet()
    fun compareAndSet(expected: Int, value: Int): Boolean = impl.compareAndSet(expected, value)
}
