package video.pose.app.album

/**
 * The only correct way to write a voiceover timeline, so the throttle and the
 * cap live in exactly one place.
 *
 * Only sensible moves are recorded:
 *  - the playhead snaps **instantly** (scrubbing recorded continuously is the
 *    jelly), and consecutive seeks inside [SCRUB_MS] coalesce to the last;
 *  - the view moves at most 10×/s and only when it actually moved;
 *  - everything is clamped to a 2999-event / 64 KB budget and is monotonic.
 *
 * Hit the budget and [full] turns true: record stops accepting, playback
 * plays exactly what was written. No silent truncation.
 */
class VoiceoverTimelineBuilder(first: VoiceoverEvent.At, private val sink: (VoiceoverEvent) -> Unit) {
    private val written = ArrayList<VoiceoverEvent>()
    private var bytes = HEADER_BYTES
    private var lastT = 0L
    /**
     * Half of Long.MIN_VALUE, so `t - lastAtMs` cannot overflow and the first check always passes
     * the throttle.
     */
    private var lastAtMs = Long.MIN_VALUE / 2
    private var lastViewMs = Long.MIN_VALUE / 2
    private var pendingAt: VoiceoverEvent.At? = null
    private var pendingView: VoiceoverEvent.View? = null
    private var lastView: VoiceoverEvent.View? = null
    private var viewCount = 0
    private var viewBytes = 0

    var full = false
        private set

    /** Where playback should be RIGHT NOW (coalesced; may be ahead of [events]). */
    var playhead: VoiceoverEvent.At = first
        private set

    val events: List<VoiceoverEvent> get() = written

    init {
        require(first.t == 0L) { "the first event is the playhead at 0" }
        emit(first)
        // The first At is at 0, so a scrub starting within SCRUB_MS of the start is coalesced
        // rather than written.
        lastAtMs = 0L
    }

    /** A playhead position change. A [scrub] (a drag) is coalesced to SCRUB_MS. */
    fun at(event: VoiceoverEvent.At, scrub: Boolean = false) {
        playhead = event
        // Clamping to the last written time keeps the timeline monotonic; an earlier t is raised
        // to lastT.
        val t = clamp(event.t)
        val stamped = event.copy(t = t)
        if (scrub && t - lastAtMs < SCRUB_MS) {
            // Writing the pending view first keeps the two streams in time order.
            flushView()
            pendingAt = stamped // keep only the latest; snaps out on the next tick/move
            return
        }
        flushView()
        pendingAt = null
        // The throttle clock moves only when the event was actually recorded.
        if (emit(stamped)) lastAtMs = t
    }

    fun view(event: VoiceoverEvent.View, finalView: Boolean = false) {
        val t = clamp(event.t)
        val stamped = event.copy(t = t)
        // Ignore a view that is exactly what is already pending or shown.
        if (!finalView && sameValue(stamped, pendingView ?: lastView)) return
        // Past the view cap, ordinary moves are dropped and only a finalView is still written.
        if (!finalView && viewCount >= MAX_VIEW_EVENTS) {
            pendingView = null // stop spending; the kept history is what gets played
            return
        }
        // A live drag is a gesture: consecutive moves coalesce to the spacing,
        // and the spacing widens as the event count climbs so even a non-stop
        // dragger plateaus well inside the budget.
        if (!finalView && t - lastViewMs < viewSpacing()) {
            flushAt()
            pendingView = stamped // keep only the latest; settles out on the next tick/move
            return
        }
        flushAt()
        pendingView = null
        // After flushing, this view may already match the last one written.
        if (sameValue(stamped, lastView)) return // back to exactly what is already shown
        if (emit(stamped, finalView)) lastViewMs = t
    }

    private fun sameValue(a: VoiceoverEvent.View, b: VoiceoverEvent.View?): Boolean =
        b != null && a.scaleK == b.scaleK && a.xK == b.xK && a.yK == b.yK &&
            a.frozenFrame == b.frozenFrame && a.frame == b.frame

    /** ≥ VIEW_MS always; ≥ 500 ms once the recording is long; ≥ 2 s near the cap
     *  of 600 view events. */
    private fun viewSpacing(): Long = when {
        // With a cap of 600: 550 or more written views means 2 s spacing, 400 or more means 500
        // ms, fewer means VIEW_MS.
        viewCount >= MAX_VIEW_EVENTS - 50 -> 2000L
        viewCount >= MAX_VIEW_EVENTS * 2 / 3 -> 500L
        else -> VIEW_MS
    }

    /** Discrete: never throttled. A stroke is content, not movement. */
    fun draw(event: VoiceoverEvent.Draw) {
        flushAt()
        flushView()
        emit(event.copy(t = clamp(event.t)))
    }

    fun clear(t: Long) {
        flushAt()
        flushView()
        emit(VoiceoverEvent.Clear(clamp(t)))
    }

    /** Snap any pending coalesced position once the gesture has paused. */
    fun tick(t: Long) {
        pendingAt?.let {
            if (t - lastAtMs >= SCRUB_MS) {
                pendingAt = null
                if (emit(it)) lastAtMs = it.t
            }
        }
        pendingView?.let {
            if (t - lastViewMs >= viewSpacing()) {
                pendingView = null
                // The settled view is restamped at the tick time, not its original time.
                val settled = it.copy(t = clamp(t))
                if (emit(settled)) lastViewMs = settled.t
            }
        }
    }

    fun flushAll() {
        flushAt()
        flushView()
    }

    private fun flushAt() {
        pendingAt?.let { pendingAt = null; if (emit(it)) lastAtMs = it.t }
    }

    private fun flushView() {
        pendingView?.let { it ->
            pendingView = null
            // The pending view is the drag's latest position: it is written before what follows it.
            if (emit(it)) lastViewMs = it.t
        }
    }

    private fun clamp(t: Long): Long = t.coerceAtLeast(lastT)

    /** @return whether there was room (and the event was recorded) */
    private fun emit(e: VoiceoverEvent, finalView: Boolean = false): Boolean {
        if (full) return false
        // Each event costs its encoded text plus one byte.
        val size = e.encode().toByteArray().size + 1
        // A trickle of moves from a long drag must not use up the whole budget —
        // but the settle (finalView) always has its room.
        if (e is VoiceoverEvent.View && !finalView &&
            (viewCount >= MAX_VIEW_EVENTS || viewBytes + size > MAX_VIEW_BYTES)
        ) return false
        // END_RESERVE bytes stay free at the end. Once full, every later emit fails, including a
        // finalView.
        if (written.size + 1 > 2999 ||
            bytes + size + END_RESERVE > 65536
        ) {
            full = true
            return false
        }
        written += e
        bytes += size
        lastT = e.t
        if (e is VoiceoverEvent.View) {
            lastView = e
            viewCount++
            viewBytes += size
        }
        sink(e)
        return true
    }

    companion object {
        const val SCRUB_MS = 150L
        const val VIEW_MS = 100L
        private const val MAX_VIEW_BYTES = 24 * 1024
        private const val MAX_VIEW_EVENTS = 600
        private const val END_RESERVE = 16
        private const val HEADER_BYTES = 26
    }
}
