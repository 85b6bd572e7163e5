/*
 * Wraps an AtomicBoolean so several threads can read, write and compare-and-set one shared flag.
 */
package video.pose.core.util

import java.util.concurrent.atomic.AtomicBoolean

/** Thread-safe boolean. */
class AtomicBool(initial: Boolean = false) {
    private val impl = AtomicBoolean(initial)
    fun get(): Boolean = impl.get()
    fun set(value: Boolean) = impl.set(value)
    fun compareAndSet(expected: Boolean, value: Boolean): Boolean = impl.compareAndSet(expected, value)
}
