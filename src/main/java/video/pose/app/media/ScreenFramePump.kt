/*
 * Turns bursts of frame-available signals into at most one pending draw, spaced by the moving
 * frame interval, and repaints the last frame on a fixed interval while input is quiet. Timing
 * comes only from the injected clock and post/remove callbacks, so the pump owns no thread. Its
 * fields have no synchronization, so the calls and the posted task are meant to share one thread.
 */
package video.pose.app.media

/**
 * Coalesces frame-available callbacks into rate-limited draws and repaints the
 * last frame every [STATIC_INTERVAL_NS] while no new frame arrives.
 */
class ScreenFramePump(
    private val nowNs: () -> Long,
    private val post: (Runnable, Long) -> Unit,
    private val remove: (Runnable) -> Unit,
    private val movingFps: () -> Int = { 30 },
    private val draw: (changed: Boolean) -> Unit,
) : AutoCloseable {
    private var dirty = false
    private var haveFrame = false
    private var closed = false
    private var lastDrawNs: Long? = null
    private var queuedNs: Long? = null
    private val render = Runnable {
        queuedNs = null
        // Nothing is painted before the first frame arrives; after that, a clean pump still
        // repaints with changed=false.
        if (closed || (!dirty && !haveFrame)) return@Runnable
        val changed = dirty
        dirty = false
        draw(changed)
        // The draw callback may close the pump, so nothing is rescheduled then.
        if (!closed) {
            haveFrame = true
            lastDrawNs = nowNs()
            queue(checkNotNull(lastDrawNs) + STATIC_INTERVAL_NS)
        }
    }

    fun frameAvailable() {
        if (closed) return
        dirty = true
        val now = nowNs()
        // At 30 fps the gap is 33_333_333 ns; a frame 10 ms after a draw at 0 is queued for 33.3
        // ms, and a later one draws at once.
        val moving = 1_000_000_000L / movingFps().coerceIn(1, 30)
        queue(maxOf(now, lastDrawNs?.plus(moving) ?: now))
    }

    private fun queue(atNs: Long) {
        // Only the earliest pending run is kept: a later or equal request is dropped, and an
        // earlier one replaces the queued task.
        if (closed || (queuedNs != null && queuedNs!! <= atNs)) return
        remove(render)
        queuedNs = atNs
        // Rounds up to whole milliseconds, so 23_333_333 ns becomes 24 ms and a past time becomes
        // 0.
        val delayMs = (atNs - nowNs()).coerceAtLeast(0L) + 999_999L
        post(render, delayMs / 1_000_000L)
    }

    override fun close() {
        closed = true; dirty = false; queuedNs = null; remove(render)
    }

    /** Closes the pump and paints one last picture if a frame was drawn before. */
    fun finish(lastPicture: () -> Unit) {
        val flush = !closed && haveFrame
        close()
        if (flush) lastPicture()
    }

    companion object {
        const val STATIC_INTERVAL_NS = 500_000_000L
    }
}
