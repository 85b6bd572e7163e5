package video.pose.core.media

/**
 * Converts probed samples into rate metrics and pass/fail verdicts.
 */
object RateAnalysis {

    const val CBR_TOLERANCE = 0.25
    const val RUNTIME_DROP_RATIO = 0.25
    const val VBR_MAX_AVERAGE_RATIO = 1.2
    const val VBR_MAX_PEAK_RATIO = 2.0
    const val WINDOW_US = 1_000_000L

    private fun List<ProbeSample>.sorted(): List<ProbeSample> = sortedBy { it.ptsUs }

    /** Whole-stream span from the first PTS to the last, plus one nominal frame. */
    fun spanUs(samples: List<ProbeSample>, fps: Int): Long {
        if (samples.isEmpty()) return 0L
        val sorted = samples.sorted()
        // The span counts the last frame's duration, e.g. 30 fps, PTS 0 to 966_666: 966_666 +
        // 33_333 = 999_999. fps must be positive; zero throws ArithmeticException.
        return sorted.last().ptsUs - sorted.first().ptsUs + WINDOW_US / fps
    }

    fun averageBps(samples: List<ProbeSample>, fps: Int): Long {
        val span = spanUs(samples, fps)
        if (span <= 0L) return 0L
        // Multiplying before dividing keeps integer precision: 125_000 bytes over 1_000_000 µs
        // gives 1_000_000 bps.
        return samples.sumOf { it.sizeBytes.toLong() } * 8L * WINDOW_US / span
    }

    /** The samples sorted by PTS, with the first sync sample removed. */
    fun withoutFirstIdr(samples: List<ProbeSample>): List<ProbeSample> {
        val sorted = samples.sorted()
        val firstIdr = sorted.indexOfFirst { it.sync }
        return if (firstIdr < 0) sorted else sorted.filterIndexed { index, _ -> index != firstIdr }
    }

    /** Maximum bits in any one-second window of presentation time starting at a sample. */
    fun peakOneSecondBps(samples: List<ProbeSample>): Long {
        val sorted = samples.sorted()
        var best = 0L
        var left = 0
        var window = 0L
        for (right in sorted.indices) {
            if (left < right) {
                left = right
                window = 0L
            }
            // The window spans [start PTS, start PTS + 1s). It always takes the start sample
            // itself, so after the first pass left is past right.
            while (left < sorted.size && sorted[left].ptsUs < sorted[right].ptsUs + WINDOW_US) {
                window += sorted[left].sizeBytes
                left++
            }
            best = maxOf(best, window)
            // Dropping the left-edge sample before advancing makes the running sum cover the next
            // sample's window without re-adding the samples already counted.
            window -= sorted[right].sizeBytes
        }
        return best * 8L
    }

    /** The largest IDR over the mean of the non-IDR samples: the burst-absorption number. */
    fun idrBurstRatio(samples: List<ProbeSample>): Double {
        val idrPeak = samples.filter { it.sync }.maxOfOrNull { it.sizeBytes } ?: return 0.0
        val nonIdr = samples.filter { !it.sync }
        if (nonIdr.isEmpty()) return 0.0
        val mean = nonIdr.sumOf { it.sizeBytes.toLong() }.toDouble() / nonIdr.size
        return if (mean <= 0.0) 0.0 else idrPeak / mean
    }

    fun vbrVerdict(samples: List<ProbeSample>, targetBps: Int, fps: Int): RateVerdict {
        val average = averageBps(samples, fps)
        // Excluding the first IDR keeps the startup keyframe burst out of the peak window.
        val peak = peakOneSecondBps(withoutFirstIdr(samples))
        val ratio = idrBurstRatio(samples)
        val reason = when {
            // Checked first because empty input yields zero average and peak, which would
            // otherwise pass.
            samples.isEmpty() -> "no_samples"
            average > targetBps * VBR_MAX_AVERAGE_RATIO -> "average_above_1.2x"
            peak > targetBps * VBR_MAX_PEAK_RATIO -> "peak_1s_above_2x"
            else -> null
        }
        return RateVerdict(reason == null, average, peak, ratio, reason)
    }

    fun cbrVerdict(samples: List<ProbeSample>, targetBps: Int, fps: Int): RateVerdict {
        val average = averageBps(samples, fps)
        val peak = peakOneSecondBps(withoutFirstIdr(samples))
        val ratio = idrBurstRatio(samples)
        val reason = when {
            samples.isEmpty() -> "no_samples"
            average < targetBps * (1 - CBR_TOLERANCE) -> "average_below_0.75x"
            average > targetBps * (1 + CBR_TOLERANCE) -> "average_above_1.25x"
            else -> null
        }
        return RateVerdict(reason == null, average, peak, ratio, reason)
    }

    /**
     * The samples before a halving request: PTS below the first PTS plus
     * [halveAtMs]. All samples, sorted, when there is no request.
     */
    fun beforeHalving(samples: List<ProbeSample>, halveAtMs: Long?): List<ProbeSample> {
        if (halveAtMs == null || samples.isEmpty()) return samples.sorted()
        val sorted = samples.sorted()
        val boundary = sorted.first().ptsUs + halveAtMs * 1_000
        return sorted.filter { it.ptsUs < boundary }
    }

    /**
     * Whether the encoder demonstrably applied a requested halving: the bits in
     * the last second must be at most 75% of the average before the request.
     * Null when the windows are too short to tell or the earlier average is zero.
     */
    fun runtimeChangeApplied(samples: List<ProbeSample>, halveAtMs: Long, fps: Int): Boolean? {
        val steady = withoutFirstIdr(samples)
        if (steady.isEmpty()) return null
        val sorted = samples.sorted()
        val boundary = sorted.first().ptsUs + halveAtMs * 1_000
        val before = steady.filter { it.ptsUs < boundary }
        // This is the start of the final one-second window ending after the last frame, e.g. 30
        // fps, last PTS 9_966_667 gives 9_000_000.
        val lastStart = steady.last().ptsUs + WINDOW_US / fps - WINDOW_US
        // The final window must lie wholly after the request.
        if (before.isEmpty() || lastStart < boundary) return null
        val after = steady.filter { it.ptsUs >= lastStart }
        val beforeBps = averageBps(before, fps)
        // Bits in exactly one second, so this compares directly with bps.
        val afterBps = after.sumOf { it.sizeBytes.toLong() } * 8L
        if (beforeBps <= 0L) return null
        return afterBps <= beforeBps * 0.75
    }
}
