/*
 * Wraps an AtomicReference so threads can share one value; compareAndSet compares by identity, not
 * by equals.
 */
package video.pose.core.util

import java.util.concurrent.atomic.AtomicReference

/** Thread-safe reference. */
class AtomicRef<T>(initial: T) {
    private val impl = AtomicReference(initial)
    fun get(): T = impl.get()
    fun set(value: T) = impl.set(value)
    fun compareAndSet(expected: T, value: T): Boolean = impl.compareAndSet(expected, value)
}
