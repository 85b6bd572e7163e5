/*
 * Tracks typing expiry times and per-device read positions, with every method synchronized on the
 * instance. Typing queries count only entries expiring strictly after now. Expired entries stay
 * stored until stoppedTyping or clear. read and snapshot install a fresh map and return it, so a
 * returned map is not changed by later calls.
 */
package video.pose.app.chat

/**
 * In-memory typing indicators and per-device read positions.
 * Read positions are replaced as one map.
 */
class TalkReceipts {
    private val typingUntil = HashMap<String, Long>()
    private var positions: Map<String, TalkReadPosition> = emptyMap()

    @Synchronized
    fun typing(device: String, now: Long) {
        // Typing at 1_000 stores 6_000, and typers(6_000) then leaves that device out.
        typingUntil[device] = now + TYPING_MS
    }

    @Synchronized
    fun stoppedTyping(device: String) {
        typingUntil.remove(device)
    }

    @Synchronized
    fun typers(now: Long): List<String> =
        typingUntil.entries.filter { it.value > now }.sortedBy { it.value }.map { it.key }

    @Synchronized
    fun typingUntil(now: Long): Map<String, Long> =
        typingUntil.filterValues { it > now }

    @Synchronized
    fun nextExpiry(now: Long): Long? =
        typingUntil.values.filter { it > now }.minOrNull()

    @Synchronized
    fun read(device: String, through: Long): Map<String, TalkReadPosition> {
        val old = positions[device]
        positions = positions + (
            device to TalkReadPosition(
                delivered = old?.delivered ?: 0L,
                through = maxOf(old?.through ?: 0L, through),
            )
        )
        return positions
    }

    @Synchronized
    fun snapshot(entries: List<ChatReadEntry>): Map<String, TalkReadPosition> {
        val old = positions
        // Devices missing from entries are dropped. An entry whose through is null yields null
        // even if a position was stored before.
        positions = entries.associate { entry ->
            val previous = old[entry.device]
            entry.device to TalkReadPosition(
                delivered = maxOf(entry.delivered, previous?.delivered ?: 0L),
                through = entry.through?.let { maxOf(it, previous?.through ?: 0L) },
            )
        }
        return positions
    }

    @Synchronized
    fun positions(): Map<String, TalkReadPosition> = positions

    @Synchronized
    fun clear() {
        typingUntil.clear()
        positions = emptyMap()
    }

    companion object { const val TYPING_MS = 5_000L }
}
