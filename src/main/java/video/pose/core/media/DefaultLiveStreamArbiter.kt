package video.pose.core.media

import video.pose.core.util.Lock

/**
 * The default [LiveStreamArbiter]. Each registered stream gets a rank (later registrations rank higher) and reports
 * its queue depth and sending state via its [LiveStreamTurn]; a stream may feed only while no HIGHER-ranked stream
 * is `sending && queuedMs > shareBelowMs`. Registering, releasing, or a change in a stream's blocking state notifies
 * every other registered stream.
 */
class DefaultLiveStreamArbiter(
    /** A stream's queue at/below this never makes a lower stream withhold. */
    private val shareBelowMs: Long = DEFAULT_SHARE_BELOW_MS,
) : LiveStreamArbiter {

    /**
     * A new stream starts sending with an empty queue, so it blocks nobody until a report goes
     * over shareBelowMs.
     */
    private class State(var queuedMs: Long = 0L, var sending: Boolean = true, var released: Boolean = false)

    private val lock = Lock()
    private var nextRank = 0L
    /**
     * Ranks only increase, so insertion order is also rank order.
     */
    private val turns = LinkedHashMap<Long, Pair<State, () -> Unit>>()

    override fun register(onChange: () -> Unit): LiveStreamTurn {
        val rank = lock.withLock {
            nextRank += 1
            val rank = nextRank
            turns[rank] = State() to onChange
            rank
        }
        // Lower-ranked streams may now be withheld by the joiner; nudge them.
        notifyOthers(rank)
        return Turn(rank)
    }

    /** The currently registered ranks (a snapshot). */
    fun activeRanks(): List<Long> = lock.withLock { turns.keys.toList() }

    private fun notifyOthers(rank: Long) {
        val callbacks = lock.withLock { turns.filterKeys { it != rank }.values.map { it.second } }
        // Callbacks run outside the lock, so they may call back into the arbiter. A callback that
        // throws does not stop the rest.
        for (cb in callbacks) runCatching { cb() }
    }

    private inner class Turn(override val rank: Long) : LiveStreamTurn {

        override fun report(queuedMs: Long, sending: Boolean) {
            var changed = false
            lock.withLock {
                // Reports made after release are ignored.
                val st = turns[rank]?.first ?: return
                val wasBlocking = st.sending && st.queuedMs > shareBelowMs
                st.queuedMs = queuedMs
                st.sending = sending
                val nowBlocking = st.sending && st.queuedMs > shareBelowMs
                // Only a change in blocking state notifies the others.
                changed = wasBlocking != nowBlocking
            }
            if (changed) notifyOthers(rank)
        }

        override fun mayFeed(): Boolean = lock.withLock {
            turns.none { (r, v) ->
                r > rank && !v.first.released && v.first.sending && v.first.queuedMs > shareBelowMs
            }
        }

        override fun release() {
            // A second release does nothing and notifies nobody.
            lock.withLock { turns.remove(rank) } ?: return
            notifyOthers(rank)
        }
    }

    companion object {
        const val DEFAULT_SHARE_BELOW_MS = 500L
    }
}
