package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * Terminal stream metadata for an interval: the last part sequence per track (track slots 1 and 2,
 * sequences starting at 1) and at most [MAX_LOST] lost ranges.
 */
@Serializable
public data class StreamEnd(
    val lastPartSeq: Map<Int, Long>,
    val lost: List<LostRange> = emptyList(),
) {
    init {
        // Violations throw IllegalArgumentException, including from bounded.
        require(lastPartSeq.all { (track, seq) -> track in 1..2 && seq >= 1 } && lost.size <= MAX_LOST)
    }

    public companion object {
        public const val MAX_LOST: Int = 4
        public const val LOSS_LIST_OVERFLOW: String = "loss_list_overflow"

        /**
         * Builds a [StreamEnd] that stays within [MAX_LOST] entries. When there are too many ranges,
         * the earliest ones are kept exactly and the remaining ranges of each track are collapsed into
         * one [LOSS_LIST_OVERFLOW] range from its first remaining gap through `lastPartSeq`.
         */
        public fun bounded(
            lastPartSeq: Map<Int, Long>,
            ranges: List<LostRange>,
        ): StreamEnd {
            // Earliest start first; track breaks ties.
            val ordered = ranges.sortedWith(compareBy<LostRange>({ it.fromSeq }, { it.trackId }))
            if (ordered.size <= MAX_LOST) return StreamEnd(lastPartSeq, ordered)
            val tracks = ordered.map { it.trackId }.distinct()
            // Reserves one slot per track for overflow: two tracks keep the two earliest ranges
            // exact, plus up to two aggregates.
            val exact = ordered.take(MAX_LOST - tracks.size)
            val aggregates = tracks.mapNotNull { track ->
                val first = ordered.firstOrNull { range -> range.trackId == track && range !in exact } ?: return@mapNotNull null
                // getValue throws when a track with lost ranges lacks a lastPartSeq entry.
                LostRange(track, first.fromSeq, lastPartSeq.getValue(track), LOSS_LIST_OVERFLOW)
            }
            return StreamEnd(lastPartSeq, (exact + aggregates).sortedWith(compareBy<LostRange>({ it.fromSeq }, { it.trackId })))
        }
    }
}
