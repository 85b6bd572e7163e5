package video.pose.core.target

/**
 * Target-presence intervals, merging, and source-time/output-time mapping.
 * All times are integer microseconds.
 */
object TargetIntervals {

    const val DEFAULT_PRE_US = 3_000_000L
    const val DEFAULT_POST_US = 3_000_000L
    const val DEFAULT_MISS_US = 1_000_000L
    const val DEFAULT_MERGE_US = 2_000_000L

    /**
     * Builds the target intervals from observations and the authorized portions of the source.
     * Only reliable matches count. Matches separated by no more than [missUs] belong to one target
     * appearance; a gap exceeding it splits the appearance. Each appearance is padded by [preUs]
     * before its first match and [postUs] after the end of its last match, clipped to the
     * authorized range and kept at least 1 µs long. After padding, two intervals are merged when
     * the gap between them doesn't exceed [mergeUs].
     *
     * Continuous ranges of [authorized] are processed independently and their results
     * concatenated: observations outside a range are ignored and padding never crosses its
     * boundaries. Negative margins throw `IllegalArgumentException`; empty observations or an
     * empty authorization yield an empty list.
     */
    fun select(
        observations: List<TargetObservation>,
        authorized: List<TargetInterval>,
        preUs: Long = DEFAULT_PRE_US,
        postUs: Long = DEFAULT_POST_US,
        missUs: Long = DEFAULT_MISS_US,
        mergeUs: Long = DEFAULT_MERGE_US,
    ): List<TargetInterval> {
        require(preUs >= 0 && postUs >= 0 && missUs >= 0 && mergeUs >= 0) {
            "selection margins are nonnegative"
        }
        if (observations.isEmpty() || authorized.isEmpty()) return emptyList()
        // Sorted once so each range can stop scanning at its end. Ranges come back in ascending
        // order, so the concatenated result stays chronological.
        val sortedObservations = observations.sortedBy { it.timeUs }
        val result = ArrayList<TargetInterval>()
        for (range in continuousRanges(authorized)) {
            result.addAll(selectInRange(sortedObservations, range, preUs, postUs, missUs, mergeUs))
        }
        return result
    }

    /**
     * Lays the intervals, in chronological order, one after another on the output timeline.
     * Overlapping intervals are rejected.
     */
    fun mapping(intervals: List<TargetInterval>): List<TargetTimeMapping> {
        var outputFrom = 0L
        val result = ArrayList<TargetTimeMapping>(intervals.size)
        val ordered = intervals.sortedBy { it.fromUs }
        for (index in ordered.indices) {
            val interval = ordered[index]
            // Touching intervals are allowed; only a start before the previous end is rejected.
            require(index == 0 || interval.fromUs >= ordered[index - 1].toUs) {
                "clip intervals must not overlap"
            }
            result += TargetTimeMapping(interval.fromUs, interval.toUs, outputFrom)
            // Throws ArithmeticException if the total output length exceeds Long. For [10, 20) and
            // [30, 35) the output starts are 0 and 10.
            outputFrom = Math.addExact(outputFrom, interval.toUs - interval.fromUs)
        }
        return result
    }

    /**
     * Union of intervals within the authorized ranges: intervals clipped to the same continuous
     * authorized range merge into a single source range when they overlap, touch or are separated
     * by at most [mergeGapUs]. Intervals are not padded again, and the union never crosses a gap
     * between authorized ranges.
     */
    fun union(
        intervals: List<TargetInterval>,
        authorized: List<TargetInterval>,
        mergeGapUs: Long = DEFAULT_MERGE_US,
    ): List<TargetInterval> {
        require(mergeGapUs >= 0) { "the union merge gap is nonnegative" }
        if (intervals.isEmpty() || authorized.isEmpty()) return emptyList()
        val result = ArrayList<TargetInterval>()
        for (range in continuousRanges(authorized)) {
            val segments = ArrayList<TargetInterval>()
            for (raw in intervals) {
                val from = maxOf(raw.fromUs, range.fromUs)
                val to = minOf(raw.toUs, range.toUs)
                if (from < to) segments += TargetInterval(from, to)
            }
            // The input may be unsorted, and mergeWithinRange needs ascending starts.
            if (segments.size > 1) segments.sortBy { it.fromUs }
            result += mergeWithinRange(segments, mergeGapUs)
        }
        return result
    }

    /** Sorts the authorized intervals and joins the ones that overlap or touch. */
    private fun continuousRanges(authorized: List<TargetInterval>): List<TargetInterval> {
        val ranges = ArrayList<TargetInterval>(authorized.size)
        for (range in authorized.sortedBy { it.fromUs }) {
            val last = ranges.lastOrNull()
            // Touching ranges join because of <=.
            if (last != null && range.fromUs <= last.toUs) {
                ranges[ranges.size - 1] =
                    TargetInterval(last.fromUs, maxOf(last.toUs, range.toUs))
            } else {
                ranges.add(range)
            }
        }
        return ranges
    }

    private fun selectInRange(
        observations: List<TargetObservation>,
        range: TargetInterval,
        preUs: Long,
        postUs: Long,
        missUs: Long,
        mergeUs: Long,
    ): List<TargetInterval> {
        val padded = ArrayList<TargetInterval>()
        // -1 marks that no reliable match has been seen in this range yet.
        var currentStart = -1L
        var previousTime = -1L
        var currentEnd = -1L
        for (observation in observations) {
            if (observation.timeUs < range.fromUs) continue
            // Observations are sorted, so nothing after this point can fall inside the range.
            if (observation.timeUs >= range.toUs) break
            // Unreliable matches neither extend nor split a run, so the gap spans from the last
            // reliable match.
            if (!observation.reliableMatch) continue
            if (previousTime < 0) {
                currentStart = observation.timeUs
            } else if (observation.timeUs - previousTime > missUs) {
                padded += padAndClamp(currentStart, currentEnd, range, preUs, postUs)
                currentStart = observation.timeUs
            }
            previousTime = observation.timeUs
            // Post padding starts from the end of the last match in the run.
            currentEnd = observation.endUs
        }
        if (previousTime >= 0) padded += padAndClamp(currentStart, currentEnd, range, preUs, postUs)
        return mergeWithinRange(padded, mergeUs)
    }

    /** Pads a run without going below zero or overflowing, then clips it to [range]. */
    private fun padAndClamp(
        runStart: Long,
        runEnd: Long,
        range: TargetInterval,
        preUs: Long,
        postUs: Long,
    ): TargetInterval {
        // Clamping at 0 keeps the start from going negative. With runStart 2_000_000 and preUs
        // 3_000_000 the start is 0, then raised to range.fromUs.
        val start = maxOf(range.fromUs, if (runStart < preUs) 0L else runStart - preUs)
        // With range [0, 10_000_000) and a last match ending at 9_500_000, the end clips from
        // 12_500_000 to 10_000_000.
        val end = maxOf(
            minOf(range.toUs, if (runEnd > Long.MAX_VALUE - postUs) Long.MAX_VALUE else runEnd + postUs),
            start + 1,
        )
        return TargetInterval(start, end)
    }

    private fun mergeWithinRange(padded: List<TargetInterval>, mergeUs: Long): List<TargetInterval> {
        if (padded.size < 2) return padded
        val merged = ArrayList<TargetInterval>(padded.size)
        for (interval in padded) {
            val previous = merged.lastOrNull()
            // Overlaps give a negative gap and always merge. maxOf keeps the end when one interval
            // contains the next.
            if (previous != null && interval.fromUs - previous.toUs <= mergeUs) {
                merged[merged.size - 1] =
                    TargetInterval(previous.fromUs, maxOf(previous.toUs, interval.toUs))
            } else {
                merged.add(interval)
            }
        }
        return merged
    }
}
