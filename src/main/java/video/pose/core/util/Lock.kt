/*
 * Wraps a ReentrantLock; withLock holds it for the block and always unlocks in finally, even on
 * throw.
 */
package video.pose.core.util

import java.util.concurrent.locks.ReentrantLock

/** A reentrant mutex. */
class Lock {
    @PublishedApi
    internal val impl = ReentrantLock()

    inline fun <T> withLock(block: () -> T): T {
        impl.lock()
        try {
            return block()
        } finally {
            impl.unlock()
        }
    }
}
