package video.pose.core.v2link

import java.util.LinkedHashMap
import kotlin.collections.ArrayDeque

/**
 * The receiver-side guards of the preview wake push: id dedup and a coarse
 * rate limit, held in memory.
 */
class PreviewWakeLedger(
    private val nowMs: () -> Long,
    private val idTtlMs: Long = ID_TTL_MS,
    private val maxIds: Int = MAX_IDS,
    private val perMinute: Int = PER_MINUTE,
    private val minGapMs: Long = MIN_GAP_MS,
) {
    init {
        require(idTtlMs > 0 && maxIds > 0 && perMinute > 0 && minGapMs >= 0)
    }

    private val seen = LinkedHashMap<Pair<String, String>, Long>()
    private val accepted = ArrayDeque<Long>(perMinute)

    /**
     * Whether a wake from [sender] with [commandId] may proceed (the caller
     * then runs its authorization). Records the accepted pair only on
     * success — drops must never poison the dedup set.
     */
    @Synchronized
    fun admit(sender: String, commandId: String): Boolean {
        val now = nowMs()
        // Age out BEFORE any counting: the minute window and dedup set only
        // ever hold entries younger than their TTL.
        seen.entries.removeAll { (_, at) -> now - at !in 0 until idTtlMs }
        if (seen.containsKey(sender to commandId)) return false // duplicate
        // The deque is in admit order, so ageing stops at the first entry still inside the minute.
        while (accepted.isNotEmpty() && now - accepted.first() !in 0 until MINUTE_MS) {
            accepted.removeFirst()
        }
        if (accepted.size >= perMinute) return false // minute budget spent
        accepted.lastOrNull()?.let { last ->
            if (now - last in 0 until minGapMs) return false // burst gap
        }
        accepted.addLast(now)
        seen[sender to commandId] = now
        // Entry cap beats retention: drop the oldest when over.
        while (seen.size > maxIds) {
            // No pair is ever re-inserted, so insertion order is age order and the first key is
            // the oldest.
            seen.remove(seen.keys.first())
        }
        return true
    }

    /** The sizes of the dedup set and the minute window. */
    internal fun size() = synchronized(this) { seen.size to accepted.size }

    companion object {
        const val ID_TTL_MS = 10 * 60 * 1000L
        const val MAX_IDS = 256
        const val PER_MINUTE = 6
        const val MIN_GAP_MS = 1_000L
        private const val MINUTE_MS = 60_000L
    }
}
