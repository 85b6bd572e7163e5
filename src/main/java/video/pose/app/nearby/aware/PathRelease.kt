/*
 * Defers a drop action while holders exist or a client is being served, and runs it once the last
 * reason to keep the path is gone. hold, release, finish and use share one lock over pending,
 * awaitingClient and holders. Each drop is invoked only after that lock is released.
 */
package video.pose.app.nearby.aware

import java.util.concurrent.atomic.AtomicBoolean

class PathRelease {
    private val lock = Any()
    private var pending: (() -> Unit)? = null
    private var awaitingClient = false
    private var holders = 0

    val held: Boolean
        get() = synchronized(lock) { holders > 0 }

    fun hold(): AutoCloseable {
        synchronized(lock) {
            holders += 1
        }
        // Closing the same handle twice decrements holders only once.
        val open = AtomicBoolean(true)
        return AutoCloseable {
            if (open.compareAndSet(true, false)) releaseHolder()
        }
    }

    /**
     * After this call, a drop deferred earlier runs only if release is called again.
     */
    fun use() {
        synchronized(lock) {
            pending = null
            awaitingClient = false
        }
    }

    fun release(
        serving: Boolean,
        drop: () -> Unit,
    ) {
        val run =
            synchronized(lock) {
                // For example, with one holder, release(false, d) stores d, and closing that
                // holder then runs d.
                if (holders > 0 || serving) {
                    pending = drop
                    awaitingClient = serving
                    null
                } else {
                    pending = null
                    awaitingClient = false
                    drop
                }
            }
        run?.invoke()
    }

    fun finish(
        serving: Boolean,
        drop: () -> Unit,
    ) {
        val run =
            synchronized(lock) {
                // With nothing pending, finish returns without touching any state.
                val current = pending ?: return
                awaitingClient = serving
                if (!serving && holders == 0) {
                    pending = null
                    current
                } else {
                    null
                }
            }
        run?.invoke()
    }

    private fun releaseHolder() {
        val run =
            synchronized(lock) {
                if (holders == 0) return
                holders -= 1
                // A pending drop stays deferred while awaitingClient is set; a later finish with
                // serving false clears that flag.
                if (holders == 0 && pending != null && !awaitingClient) {
                    val next = pending
                    pending = null
                    next
                } else {
                    null
                }
            }
        run?.invoke()
    }
}
