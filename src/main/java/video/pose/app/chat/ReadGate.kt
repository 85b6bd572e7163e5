package video.pose.app.chat

/**
 * Throttles the read signal. All access is under its own lock.
 *
 * A signal goes out at most once per [MIN_GAP_MS], leading edge, so the first
 * thing you read is marked immediately and a burst settles with a trailing
 * signal carrying the newest id seen.
 */
class ReadGate {

    private var posted = 0L
    private var wanted = 0L
    /**
     * MIN_VALUE means nothing sent yet, so the first offer passes and dueInMs gives 0.
     */
    private var postedAt = Long.MIN_VALUE

    /** Attempt to send; returns the id to put on the wire, or null when it is
     *  too soon or there is nothing new. */
    @Synchronized
    fun offer(now: Long, through: Long): Long? {
        // Only the highest id is kept, so a stale or repeated id never lowers it.
        if (through > wanted) wanted = through
        return take(now)
    }

    /** Take a signal that was deferred and is now due. */
    @Synchronized
    fun due(now: Long): Long? = take(now)

    /** Delay, in ms, until a deferred signal should fire; 0 for the leading
     *  edge; null when nothing is pending. */
    @Synchronized
    fun dueInMs(now: Long): Long? {
        if (wanted <= posted) return null
        return (postedAt + MIN_GAP_MS - now).coerceAtLeast(0)
    }

    /** A send failed; allow an immediate leading-edge retry. */
    @Synchronized
    fun failed() {
        postedAt = Long.MIN_VALUE
        // With posted zeroed, wanted is pending again, so the failed id goes out once more.
        posted = 0L
    }

    @Synchronized
    fun reset() {
        posted = 0L
        postedAt = Long.MIN_VALUE
        wanted = 0L
    }

    private fun take(now: Long): Long? {
        if (wanted <= posted) return null
        // E.g. sent at 1000 and offered at 5000 gives null; due at 11000 then sends.
        if (postedAt != Long.MIN_VALUE && now - postedAt < MIN_GAP_MS) return null
        posted = wanted
        postedAt = now
        return wanted
    }

    companion object {
        const val MIN_GAP_MS = 10_000L
    }
}
