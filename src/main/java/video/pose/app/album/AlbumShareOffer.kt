/*
 * Keeps a fixed copy of the share items and reports whether the offer is still current: after
 * close it is not, after a completed handoff it is, and otherwise the admitted callback decides.
 * The release callback runs at most once, after either a successful transfer or close.
 */
package video.pose.app.album

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Root authority for one retained package offer and its single transfer receipt. */
class AlbumShareOffer internal constructor(
    items: List<AlbumShareItem>,
    private val admitted: () -> Boolean,
    private val transfer: (() -> Boolean) -> Boolean,
    private val release: () -> Unit,
) : AutoCloseable {
    val items: List<AlbumShareItem> = Collections.unmodifiableList(ArrayList(items))
    private val state = Any()
    private var closed = false
    private var transferred = false
    private val released = AtomicBoolean()

    /**
     * The lock is left before admitted() is called, so that callback never runs while state is
     * held.
     */
    fun current(): Boolean = synchronized(state) { when {
        closed -> false
        transferred -> true
        else -> null
    } } ?: admitted()

    /**
     * The transfer callback receives a commit step that succeeds only once and only while open;
     * release follows only when transfer reports true.
     */
    fun handoff(): Boolean = transfer(
        txn@{ synchronized(state) { if (closed || transferred) return@txn false; transferred = true; true } }
    ).also { completed -> if (completed) releaseOnce() }

    private fun releaseOnce() {
        if (released.compareAndSet(false, true)) release()
    }
    override fun close() {
        synchronized(state) {
            if (closed) return
            closed = true
        }
        releaseOnce()
    }
}
