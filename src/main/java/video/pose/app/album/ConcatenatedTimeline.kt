package video.pose.app.album

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The concatenated logical timeline over N already-ordered members.
 */
class ConcatenatedTimeline private constructor(
    /** Exclusive logical end of each member slot: [c0, c0+c1, …]; total = last. */
    val cumulativeUs: List<Long>,
    val sources: List<ClipPlaybackSource>,
) {
    val totalUs: Long get() = cumulativeUs.last()

    /** Logical → member-local (+ that member's native PTS) for the timeline pane. */
    fun locate(logicalUs: Long): TimelinePoint? {
        if (cumulativeUs.isEmpty()) return null
        // Clamp to the final microsecond so a time at or past the end lands in the last member.
        // With durations 3 s and 2 s, cumulative is [3_000_000, 5_000_000], and 3_000_000 maps to
        // member 1, local 0.
        val clamped = logicalUs.coerceIn(0L, (totalUs - 1).coerceAtLeast(0L))
        var idx = cumulativeUs.indexOfFirst { clamped < it }
        if (idx < 0) idx = cumulativeUs.lastIndex
        val base = if (idx == 0) 0L else cumulativeUs[idx - 1]
        val local = clamped - base
        return TimelinePoint(idx, local, sources[idx].sourcePtsUs(local))
    }

    /**
     * In-stream PTS → logical axis. Resolves by stream identity, not by listed-source index, so
     * one stream can be listed more than once. The first occurrence containing the PTS wins;
     * otherwise the first occurrence within [EDGE_SLACK_US] of its edges clamps the PTS into it,
     * and a PTS outside all of those returns null.
     */
    fun logicalOfSource(streamId: String, sourcePtsUs: Long): Long? {
        var best: Long? = null
        for ((i, s) in sources.withIndex()) {
            if (s.streamId != streamId) continue
            val base = if (i == 0) 0L else cumulativeUs[i - 1]
            val local = sourcePtsUs - s.startUs
            if (local in 0 until s.durationUs) return base + local
            // Only the first near-edge occurrence is kept, but a later exact hit still wins. With
            // startUs 1_000_000, PTS 960_000 gives local -40_000, which is within slack and clamps
            // to the slot start.
            if (best == null && local >= -EDGE_SLACK_US && local < s.durationUs + EDGE_SLACK_US) {
                best = base + local.coerceIn(0L, s.durationUs - 1)
            }
        }
        return best
    }

    /** Member-local time in slot [itemIndex] → logical axis; null for an out-of-range slot. */
    fun logicalOf(itemIndex: Int, localUs: Long): Long? {
        if (itemIndex !in sources.indices) return null
        val base = if (itemIndex == 0) 0L else cumulativeUs[itemIndex - 1]
        // Out-of-range local time snaps to this slot's edges instead of spilling into a neighbour.
        return base + localUs.coerceIn(0, sources[itemIndex].durationUs - 1)
    }

    /** The stream backing play-order slot [itemIndex]. */
    fun streamAt(itemIndex: Int): String? = sources.getOrNull(itemIndex)?.streamId

    companion object {
        /** PTS slack forgiven around a member's edges when mapping onto the axis. */
        const val EDGE_SLACK_US = 50_000L

        /** Null when there is no axis to have (empty, a null member, or any member of unknown length). */
        fun of(sources: List<ClipPlaybackSource>): ConcatenatedTimeline? {
            if (sources.isEmpty()) return null
            // This return exits of() itself, so any null member yields no timeline.
            val exact = sources.map { it ?: return null }
            // Positive lengths keep durationUs - 1 a valid upper bound for coerceIn elsewhere.
            if (exact.any { it.durationUs <= 0 }) return null
            val cum = ArrayList<Long>(exact.size)
            var acc = 0L
            exact.forEach { s -> acc += s.durationUs; cum.add(acc) }
            return ConcatenatedTimeline(cum, exact)
        }
    }
}
