package video.pose.core.media

/**
 * Joins the raw encoder PTS of each delivered sample to a recorded frame exposure start, admitting only a
 * frame that matches the offset window of the [ServiceOffsetPrior] unambiguously and recording every other
 * sample as untrusted rather than fabricating an identity.
 *
 * A sample is bounded only when its matched frame carries a lower bound from [onFrame] that does not lie
 * after the sample's output instant, and the prior encloses its service estimate. A frame delivered without
 * a lower bound still resolves but stays [TimingUntrustedReason.PROBE_MISSING]. Every scored frame raises
 * the session's measured error maximum.
 *
 * A matched frame must have its neighbouring frame number retained on each side whose distance to the
 * window edge is at least [minFrameNs]. The run is retained up to [maxFrames] frames; once the run has
 * broken, no further sample is matched.
 */
internal class FrameAssociator(
    private val prior: ServiceOffsetPrior?,
    private val admission: TimingUntrustedReason? = null,
    private val minFrameNs: Long = 0,
    private val maxFrames: Int = 512,
) {
    private val frames = ArrayDeque<Frame>()
    /**
     * Long.MIN_VALUE lets the first frame pass the monotone check, unless its number or start is
     * itself Long.MIN_VALUE.
     */
    private var lastNumber = Long.MIN_VALUE
    private var lastStartNs = Long.MIN_VALUE

    /** Offsets consistent with the prior and with every frame matched so far. */
    private var feasible: LongRange? = null

    private var broken: TimingUntrustedReason? = null
    private var firstReason: TimingUntrustedReason? = null
    private var maxBoundUs: Long? = null
    private var maxMeasuredUs: Long? = null
    private var frameCount = 0L
    private var samples = 0L
    private var matched = 0L
    private var missed = 0L
    private var ambiguous = 0L
    private var unbounded = 0L

    /**
     * A frame with a non-monotone number or exposure start breaks the run rather than joining it.
     */
    fun onFrame(frameNumber: Long, exposureStartNs: Long, lowerBoundNs: Long?) {
        frameCount++
        if (frameNumber <= lastNumber || exposureStartNs <= lastStartNs) {
            // A rejected frame does not update lastNumber or lastStartNs, so later frames are
            // compared with the last accepted one.
            breakFor(TimingUntrustedReason.CLOCK_DISCONTINUITY)
            return
        }
        lastNumber = frameNumber
        lastStartNs = exposureStartNs
        frames.addLast(Frame(frameNumber, exposureStartNs, lowerBoundNs))
        // Oldest frames go first, so a long unmatched stretch can evict the neighbour that a later
        // match needs.
        while (frames.size > maxFrames) frames.removeFirst()
    }

    /**
     * The clock correspondence was lost; no later sample is matched.
     */
    fun onDiscontinuity() {
        breakFor(TimingUntrustedReason.CLOCK_DISCONTINUITY)
    }

    /**
     * [rawPtsUs] is the delivered sample's presentation time in microseconds, used to find its frame.
     */
    fun onSample(rawPtsUs: Long, recordedUs: Long, outputElapsedNs: Long): SampleTiming {
        samples++
        val frame = match(rawPtsUs)
        // A break takes precedence over the admission reason, and either one holds back every
        // sample, even one that got a bound.
        var heldBack: TimingUntrustedReason? = broken ?: admission
        var bound: Long? = null
        when {
            // With no prior, match returns null at once, so the sample is reported as unenclosed
            // rather than unidentified.
            frame == null -> heldBack = heldBack
                ?: if (prior == null) TimingUntrustedReason.SERVICE_OFFSET_UNENCLOSED
            else TimingUntrustedReason.FRAME_UNIDENTIFIED
            frame.lowerNs == null -> {
                unbounded++
                heldBack = heldBack ?: TimingUntrustedReason.PROBE_MISSING
            }

            // A lower bound after the output instant contradicts the matched frame
            frame.lowerNs > outputElapsedNs ->
                heldBack = heldBack ?: TimingUntrustedReason.EVIDENCE_CONTRADICTORY

            else -> {
                bound = CaptureBracket.ofNanos(frame.lowerNs, outputElapsedNs)
                    .errorBoundUs(recordedUs, RECORDED_QUANTIZATION_US)
                maxMeasuredUs = maxOf(maxMeasuredUs ?: 0L, bound)
                // The measured error is kept even when the prior does not enclose its estimate
                if (prior?.enclosesServiceEstimate != true) {
                    heldBack = heldBack ?: TimingUntrustedReason.SERVICE_OFFSET_UNENCLOSED
                }
            }
        }
        val sealed = heldBack
        if (sealed != null || bound == null) {
            // Only the session's first untrusted reason reaches the summary.
            if (firstReason == null) firstReason = sealed ?: TimingUntrustedReason.BRACKET_MISSING
            return SampleTiming.Untrusted(sealed ?: TimingUntrustedReason.BRACKET_MISSING)
        }
        // Unlike maxMeasuredUs, this maximum counts only samples returned as bounded.
        maxBoundUs = maxOf(maxBoundUs ?: 0L, bound)
        return SampleTiming.Bounded(bound)
    }

    private fun match(rawPtsUs: Long): Frame? {
        // Once broken, samples no longer change the matched, missed or ambiguous counts.
        if (broken != null || prior == null) return null
        // Before the first match, the window uses the whole prior range.
        val k = feasible ?: LongRange(prior.minNs, prior.maxNs)
        // A microsecond PTS covers 1000 ns, so the window spans the whole microsecond plus the offset range
        val baseNs = Math.multiplyExact(rawPtsUs, 1_000L)
        val lo = TimingMath.add(baseNs, k.first)
        val hi = TimingMath.add(TimingMath.add(baseNs, 999L), k.last)
        val inWindow = frames.filter { it.exposureStartNs in lo..hi }
        when {
            inWindow.isEmpty() -> {
                // A miss after a match that some retained frame fits under the whole prior means the clock broke
                if (feasible != null && fitsUnderPrior(baseNs)) {
                    breakFor(TimingUntrustedReason.CLOCK_DISCONTINUITY)
                } else {
                    missed++
                }
                return null
            }

            inWindow.size > 1 -> {
                ambiguous++
                breakFor(TimingUntrustedReason.FRAME_AMBIGUOUS)
                return null
            }
        }
        val frame = inWindow.single()
        // Where the window reaches at least one frame interval past the frame, the neighbouring frame must be
        // retained to prove it was not the one in the window instead
        val knownConsecutive = { n: Long -> frames.any { it.number == n } }
        val gapBelow = TimingMath.sub(frame.exposureStartNs, lo)
        val gapAbove = TimingMath.sub(hi, frame.exposureStartNs)
        // Example: with minFrameNs 33_000_000 and the lower window edge 40_000_000 ns below the
        // frame, frame number - 1 must be retained.
        if (!((knownConsecutive(frame.number - 1) || gapBelow < minFrameNs) &&
                (knownConsecutive(frame.number + 1) || gapAbove < minFrameNs))
        ) {
            ambiguous++
            breakFor(TimingUntrustedReason.FRAME_AMBIGUOUS)
            return null
        }
        matched++
        // Narrow to the offsets that fit both the running range and this match
        feasible = LongRange(
            maxOf(k.first, frame.exposureStartNs - baseNs - 999),
            minOf(k.last, frame.exposureStartNs - baseNs),
        )
        // Frames before the match are no longer needed
        while (frames.first() !== frame) frames.removeFirst()
        return frame
    }

    /**
     * Whether any retained frame falls within the window that the whole prior range gives [baseNs].
     */
    private fun fitsUnderPrior(baseNs: Long): Boolean {
        val p = prior ?: return false
        return frames.any {
            it.exposureStartNs in TimingMath.add(baseNs, p.minNs)..
                TimingMath.add(TimingMath.add(baseNs, 999L), p.maxNs)
        }
    }

    private fun breakFor(reason: TimingUntrustedReason) {
        // Only the first break reason is kept, and later causes are ignored.
        if (broken == null) broken = reason
    }

    fun summary(): AssociationSummary = AssociationSummary(
        frameCount,
        samples,
        matched,
        missed,
        ambiguous,
        unbounded,
        feasible,
        prior?.widthNs,
        maxBoundUs,
        maxMeasuredUs,
        firstReason,
    )

    private class Frame(val number: Long, val exposureStartNs: Long, val lowerNs: Long?)

    companion object {
        val RECORDED_QUANTIZATION_US: Long = TimingMath.quantizationUs(1_000_000L)
    }
}
