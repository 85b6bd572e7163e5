package video.pose.app.chat

// Chat-aware's own schedule: an eager window shortly after the need arises,
// then aligned windows of ON_MS on a period that backs off while windows pass
// without the slot being busy. Pure state machine with an injected clock.
class ChatAwareDuty {
    // Current period: the base period doubled once per backoff level.
    @Synchronized
    fun periodMs(): Long = PERIOD_MIN_MS shl level

    // Whether the chat wheel is needed at nowMs. Call at every planner tick.
    @Synchronized
    fun wanted(nowMs: Long, admitted: Boolean, needed: Boolean, busy: Boolean): Boolean {
        // Losing admission or need resets everything, so the next need re-arms the eager window
        // and the backoff restarts at level 0.
        if (!admitted || !needed) {
            kickAt = null
            level = 0
            busyInWindow = false
            inAligned = false
            this.needed = false
            return false
        }
        if (!this.needed) {
            // Re-arm: the eager window opens GRACE_MS from now.
            this.needed = true
            kickAt = nowMs + GRACE_MS
        }
        // A busy slot resets the backoff; an aligned window that closes
        // without the slot being busy raises it.
        if (busy) {
            level = 0
            busyInWindow = true
        }
        val aligned = aligned(nowMs)
        // An idle window raises the level. Level 0, 1 and 2 give periods of 2, 4 and 8 minutes,
        // capped at 8.
        if (inAligned && !aligned && !busyInWindow) level = minOf(level + 1, MAX_LEVEL)
        // On entering a window, busyness seen before the window is forgotten.
        if (aligned && !inAligned) busyInWindow = busy
        inAligned = aligned
        return busy || inKick(nowMs) || inAligned
    }

    // The next point after nowMs at which wanted() can change, or null when
    // nothing is needed.
    @Synchronized
    fun nextEdgeMs(nowMs: Long): Long? {
        if (!needed) return null
        val period = periodMs()
        // Start of the current period.
        val p = nowMs - Math.floorMod(nowMs, period)
        val edges = buildList {
            kickAt?.let { add(it) }                     // eager window opens
            kickAt?.let { add(it + ON_MS) }             // eager window closes
            add(p + ON_MS)                              // aligned window closes
            add(p + period)                             // next aligned window opens
        }
        // kickAt is kept after the eager window passes, so past edges are filtered out here.
        return edges.filter { it > nowMs }.minOrNull()
    }

    /**
     * Windows are anchored to multiples of the period, not to arming time, so a level change moves
     * where they fall.
     */
    private fun aligned(nowMs: Long): Boolean =
        Math.floorMod(nowMs, periodMs()) < ON_MS

    private fun inKick(nowMs: Long): Boolean {
        val at = kickAt ?: return false
        return nowMs >= at && nowMs < at + ON_MS
    }

    private var needed = false
    private var kickAt: Long? = null
    private var level = 0
    private var inAligned = false
    private var busyInWindow = false

    companion object {
        /** Delay from arming to the eager window. */
        const val GRACE_MS = 10_000L

        /** Backoff cap: the period doubles at most this many times. */
        const val MAX_LEVEL = 2

        /** Length of each aligned window and of the eager window. */
        const val ON_MS = 30_000L

        /** Period at backoff level 0. */
        const val PERIOD_MIN_MS = 2 * 60_000L
    }
}
