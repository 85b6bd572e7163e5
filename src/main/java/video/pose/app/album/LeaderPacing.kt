package video.pose.app.album

/**
 * Paces the leader's anchor publishes: commands and view changes go out after a
 * short spacing; otherwise a heartbeat repeats the latest sample, more often while
 * playing than while paused.
 */
class LeaderPacing {
    private var pending: WatchAnchor? = null
    var viewDirty = false
        private set
    private var lastSentAtMs: Long? = null
    private var latestSample: WatchAnchor? = null

    /** The most recent anchor, commanded or sampled. */
    val latest: WatchAnchor? get() = latestSample

    /** Queues [anchor] to be sent. Replaces anything not yet sent. */
    fun command(anchor: WatchAnchor) {
        pending = anchor
        latestSample = anchor
    }

    /** A playback sample; coalesced, published when the interval allows. */
    fun sample(anchor: WatchAnchor) {
        latestSample = anchor
    }

    /** The view moved; it is sent at the shorter view spacing. */
    fun viewChanged() {
        viewDirty = true
    }

    /**
     * The time a publish is due: now, if nothing was sent yet; otherwise the last
     * send plus the spacing for a queued change, or the heartbeat interval
     * (5 s while playing, keep-alive while paused).
     */
    fun dueAtMs(nowMs: Long): Long {
        val last = lastSentAtMs ?: return nowMs
        // A view change wins the shorter 125 ms spacing even with a command queued: last send at
        // 1000 gives 1125, a command alone 1500.
        if (pending != null || viewDirty) {
            val gap = if (viewDirty) VIEW_SPACING_MS else SPACING_MS
            return maxOf(nowMs, last + gap)
        }
        // With nothing ever sampled, next() returns null, so only a keep-alive recheck is
        // scheduled.
        val sampled = latestSample ?: return nowMs + KEEPALIVE_MS
        val gap = if (sampled.playing) HEARTBEAT_MS else KEEPALIVE_MS
        return maxOf(nowMs, last + gap)
    }

    /** The anchor to send now, or null when there is none or the interval has not elapsed. */
    fun next(nowMs: Long): Pair<WatchAnchor, Due>? {
        val last = lastSentAtMs
        val latest = pending ?: latestSample ?: return null
        if (pending == null && !viewDirty) {
            // A heartbeat: more often while playing than while paused.
            val interval = if (latest.playing) HEARTBEAT_MS else KEEPALIVE_MS
            // Playing with the last send at 0: at 4999 nothing is sent, at 5000 a heartbeat goes
            // out.
            return if (last == null || nowMs - last >= interval) latest to Due.HEARTBEAT else null
        }
        val gap = if (viewDirty) VIEW_SPACING_MS else SPACING_MS
        // Reported as COMMAND whenever one is queued, even if the view is also dirty.
        return if (last == null || nowMs - last >= gap) latest to (if (pending != null) Due.COMMAND else Due.VIEW) else null
    }

    /** Whether a command is waiting to be sent. */
    val hasPending: Boolean get() = pending != null

    /** The view change was taken into a publish. */
    fun viewTaken() {
        // sent() never clears viewDirty; without this call every publish keeps using view spacing.
        viewDirty = false
    }

    /** [anchor] was written to the control document. */
    fun sent(anchor: WatchAnchor, nowMs: Long) {
        lastSentAtMs = nowMs
        // Cleared only if the sent anchor is still the queued one, so a newer command queued
        // during the write survives.
        if (pending == anchor) pending = null
    }

    /** A write failed; a retry carries the newest state. */
    fun notWritten(anchor: WatchAnchor) {
        // Re-queued only when nothing newer waits, so a retry never overwrites a later command.
        if (pending == null) pending = latestSample ?: anchor
    }

    enum class Due { COMMAND, VIEW, HEARTBEAT }

    companion object {
        // Heartbeat interval while playing.
        const val HEARTBEAT_MS = 5_000L
        // Heartbeat interval while paused.
        const val KEEPALIVE_MS = 30_000L
        // Minimum gap between sends for a queued command.
        const val SPACING_MS = 500L
        // Minimum gap between sends for a view change.
        const val VIEW_SPACING_MS = 125L
    }
}
