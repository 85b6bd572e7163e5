package video.pose.core.media

/**
 * Per-track sample-to-part packager.
 *
 * Through [forInit], the init bytes are the single source of timescale and track
 * identity: both are parsed from them.
 *
 * Timebase. Part tfdt DTS ticks are `ticks(ptsUs - mediaBasePtsUs, timescale)`.
 * Samples before [mediaBasePtsUs] are dropped and counted.
 *
 * Tiling: for consecutive parts A then B of one track, A's end and B's start are
 * computed from the same PTS (the first sample of B), so no duration is ever
 * summed independently.
 */
class TrackPackager(
    val kind: TrackKind,
    val codecMime: String,
    val trackId: Int,
    val timescale: Long,
    val mediaBasePtsUs: Long,
    partTargetMs: Int = 500,
    val byteCap: Int = DEFAULT_BYTE_CAP,
    val defaultSampleDurationUs: Long = 33_333,
    val timingPolicyVersion: Int = 1,
    val wholeGops: Boolean = false,
) {
    init {
        require(trackId >= 1) { "invalid trackId $trackId" }
        require(timescale > 0) { "invalid timescale $timescale" }
        require(byteCap > 0) { "invalid byte cap $byteCap" }
        require(defaultSampleDurationUs > 0) { "invalid default duration" }
        require(mediaBasePtsUs >= 0) { "invalid media base" }
    }

    var partTargetMs = partTargetMs
        set(value) {
            require(value > 0) { "invalid part target $value" }
            field = value
        }

    /**
     * A property initializer bypasses the custom setter, so this assignment is what applies the
     * positive check to the constructor value.
     */
    init {
        this.partTargetMs = partTargetMs
    }

    private val pending = mutableListOf<Fmp4.Sample>()
    private var pendingBytes = 0L
    private var lastPtsUs = -1L
    private var lastDeltaUs = -1L
    private var nextPartSequence = 1L
    // A part starting with a sync sample opens a new segment and becomes the
    // dependency start of the parts that follow it.
    private var segmentSequence = 0L
    private var dependencyStart = 0L
    private val splitsAtRap = kind == TrackKind.VIDEO
    val partsSealed: Long get() = nextPartSequence - 1
    val hasPending: Boolean get() = pending.isNotEmpty()

    /** Pre-base leading samples are dropped and counted. */
    var droppedBeforeBase = 0
        private set

    /** Leading non-sync samples before the first part are dropped and counted. */
    var droppedBeforeFirstRap = 0
        private set

    private val tickUs = TimingMath.quantizationUs(timescale)

    private var timing = PartTimingAccumulator(timingPolicyVersion)
    private var assuranceRetracted = false

    /**
     * Retracts timing assurance: the part currently being accumulated and every
     * part sealed after it carry retracted timing. Published content is never
     * re-emitted.
     */
    fun retractAssurance() {
        assuranceRetracted = true
        timing.retract()
    }

    /**
     * Add one access unit. Returns the part it completes, if any.
     */
    fun add(s: EncodedSample): List<PackagedPart> {
        // Checked before ordering, so a pre-base sample never updates lastPtsUs and is never
        // rejected as nonmonotonic.
        if (s.ptsElapsedUs < mediaBasePtsUs) {
            droppedBeforeBase++
            return emptyList()
        }
        // DTS is derived from PTS, so equal timestamps are rejected as well as decreasing ones.
        if (lastPtsUs >= 0 && s.ptsElapsedUs <= lastPtsUs) {
            throw MediaFormatException(
                "nonmonotonic_pts",
                "PTS ${s.ptsElapsedUs} after $lastPtsUs; DTS cannot be inferred",
            )
        }
        // Only the very first part needs this: once a sync sample is pending, later non-sync
        // samples are kept.
        if (nextPartSequence == 1L && pending.isEmpty() && !s.sync) {
            droppedBeforeFirstRap++
            return emptyList()
        }

        val bytes = Fmp4.sampleBytes(codecMime, s.bytes)
        lastDeltaUs = if (lastPtsUs >= 0) s.ptsElapsedUs - lastPtsUs else lastDeltaUs
        lastPtsUs = s.ptsElapsedUs

        var sealed: PackagedPart? = null
        if (pending.isNotEmpty()) {
            val spanUs = s.ptsElapsedUs - pending.first().ptsUs
            // A byte-cap seal can fall before a non-sync sample, leaving the next part dependent.
            val overCap = pendingBytes + bytes.size > byteCap
            // GOP barrier: a RAP starts a new part. With wholeGops, parts are
            // only split at a RAP once the GOP-duration target is reached, and
            // every other RAP is folded into the current part.
            val due = if (wholeGops && splitsAtRap) {
                // E.g. target 500 ms, pending from 0, a RAP at 470000 after a 33333 delta: 503333
                // ≥ 500000, so the part is sealed.
                s.sync && maxOf(lastDeltaUs, 0L) + spanUs >= partTargetMs * 1_000L
            } else {
                (splitsAtRap && s.sync) || spanUs >= partTargetMs * 1_000L
            }
            // Sealing at the incoming PTS makes this part's end equal the next part's start.
            if (due || overCap) sealed = seal(s.ptsElapsedUs)
        }
        // A single sample over the byte cap goes into an oversized part of its
        // own rather than being dropped.

        pending += Fmp4.Sample(s.ptsElapsedUs, s.sync, bytes)
        pendingBytes += bytes.size
        // A bounded sample's error grows by one tick of timescale quantisation.
        val sampleTiming = when (val t = s.timing) {
            is SampleTiming.Bounded -> SampleTiming.Bounded(
                TimingMath.add(t.errorBoundUs, tickUs),
            )
            is SampleTiming.Untrusted -> t
        }
        // Added after any seal, so the sample's timing counts toward the part it opens or joins.
        timing.add(sampleTiming)
        return listOfNotNull(sealed)
    }

    /** Seals whatever is pending, ending one sample duration after the last sample. */
    fun flush(): PackagedPart? {
        if (pending.isEmpty()) return null
        // lastDeltaUs is only positive once two samples have been accepted; a lone sample ends
        // defaultSampleDurationUs after its PTS.
        val lastDurationUs = if (lastDeltaUs > 0) lastDeltaUs else defaultSampleDurationUs
        return seal(pending.last().ptsUs + lastDurationUs)
    }

    private fun seal(nextPtsUs: Long): PackagedPart {
        val firstSampleUs = pending.first().ptsUs
        val lastSampleUs = pending.last().ptsUs
        val sequence = nextPartSequence
        // The first part always starts a segment, since leading non-sync samples were dropped in
        // add.
        if (pending.first().sync) {
            segmentSequence += 1
            dependencyStart = sequence
        }

        // Every part must follow a RAP that opened its segment.
        check(dependencyStart >= 1) { "part without a preceding RAP" }

        val bytes = Fmp4.part(
            sequence = sequence.toInt(),
            trackId = trackId,
            samples = pending,
            nextPtsUs = nextPtsUs,
            mediaBasePtsUs = mediaBasePtsUs,
            timescale = timescale,
        )
        val startDts = Fmp4.ticks(firstSampleUs - mediaBasePtsUs, timescale)
        // Converting both endpoints, not a duration, keeps the next part's dtsTicks exactly at
        // this part's end.
        val endDts = Fmp4.ticks(nextPtsUs - mediaBasePtsUs, timescale)
        val part = PackagedPart(
            trackId = trackId,
            partSequence = sequence,
            segmentSequence = segmentSequence,
            independent = pending.first().sync,
            dependencyStartPart = dependencyStart,
            decodeStartTicks = startDts,
            durationTicks = endDts - startDts,
            firstSampleElapsedUs = firstSampleUs,
            lastSampleElapsedUs = lastSampleUs,
            endElapsedUs = nextPtsUs,
            sampleCount = pending.size,
            bytes = bytes,
            timing = if (kind == TrackKind.VIDEO) timing.seal()
                     else PartTiming.trackNotAssured(timingPolicyVersion),
        )
        val next = PartTimingAccumulator(timingPolicyVersion)
        if (assuranceRetracted) next.retract()
        timing = next
        nextPartSequence += 1
        pending.clear()
        pendingBytes = 0
        return part
    }

    companion object {
        const val DEFAULT_BYTE_CAP = 4 * 1024 * 1024

        /** Builds a packager whose track id and timescale are parsed from the init segment. */
        fun forInit(
            kind: TrackKind,
            codecMime: String,
            init: InitResult,
            mediaBasePtsUs: Long,
            partTargetMs: Int = 500,
            byteCap: Int = DEFAULT_BYTE_CAP,
            defaultSampleDurationUs: Long = 33_333,
            timingPolicyVersion: Int = 1,
        ): TrackPackager = TrackPackager(
            kind = kind,
            codecMime = codecMime,
            trackId = Fmp4.parseTrackId(init.bytes),
            timescale = Fmp4.parseTimescale(init.bytes),
            mediaBasePtsUs = mediaBasePtsUs,
            partTargetMs = partTargetMs,
            byteCap = byteCap,
            defaultSampleDurationUs = defaultSampleDurationUs,
            timingPolicyVersion = timingPolicyVersion,
        )
    }
}
