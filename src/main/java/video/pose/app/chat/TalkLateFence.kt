package video.pose.app.chat

/**
 * Remembers late-walkie ids until a per-id expiry, bounded by [capacity].
 * All access goes through the synchronized methods.
 */
internal class TalkLateFence(private val capacity: Int = CAPACITY) {

    private val until = HashMap<String, Long>()
    private var nextPruneAtMs = Long.MIN_VALUE

    @Synchronized
    fun contains(id: String): Boolean = id in until

    enum class Added { ADDED, PRESENT, FULL }

    /** Remember [id] until [untilMs]. [Added.FULL] means the cap is still
     *  reached even after a forced prune, and [id] was not stored. */
    @Synchronized
    fun add(id: String, untilMs: Long, nowMs: Long): Added {
        // Unforced, this scans at most once per PRUNE_EVERY_MS.
        prune(nowMs, force = false)
        if (id in until) return Added.PRESENT
        if (until.size >= capacity) {
            // Only a full map forces a scan that ignores the throttle.
            prune(nowMs, force = true)
            if (until.size >= capacity) return Added.FULL
        }
        until[id] = untilMs
        return Added.ADDED
    }

    @Synchronized
    fun remove(id: String) {
        until.remove(id)
    }

    @Synchronized
    fun clear() = until.clear()

    @Synchronized
    fun size(): Int = until.size

    /** Drops expired entries; unforced scans run at most once per [PRUNE_EVERY_MS]. */
    private fun prune(nowMs: Long, force: Boolean) {
        if (!force && nowMs < nextPruneAtMs) return
        nextPruneAtMs = nowMs + PRUNE_EVERY_MS
        // An entry stays while nowMs is at or before its expiry.
        until.values.removeAll { it < nowMs }
    }

    companion object {
        /** Default cap on remembered ids. */
        const val CAPACITY = 4096

        const val PRUNE_EVERY_MS = 1_000L

        private const val SLACK_MS = 1_000L

        /** Expiry for an id received at [receivedAtMs]: what is left of a
         *  two-minute window after [sentToReceiveMs] (clamped at zero), plus slack. */
        fun expiryOf(receivedAtMs: Long, sentToReceiveMs: Long): Long {
            val queueWaitMs = 120_000L
            val clampedGap = sentToReceiveMs.coerceAtLeast(0L)
            // Received at 10_000 after a 30_000 ms gap gives 10_000 + 90_000 + 1_000 = 101_000; a
            // gap of 120 s or more gives receivedAtMs + 1_000.
            return receivedAtMs + (queueWaitMs - clampedGap).coerceAtLeast(0L) + SLACK_MS
        }
    }
}
