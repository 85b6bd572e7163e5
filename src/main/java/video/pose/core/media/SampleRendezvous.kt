package video.pose.core.media

import java.util.EnumMap

/**
 * Holds encoded samples until the probe frame with the same exposure start has reported a
 * result, the stream has passed it, or a deadline has expired. Every sample leaves exactly
 * once, in order, carrying one timing verdict.
 *
 * The clocks are arguments and the samples are opaque; `emit` is the only thing that emits.
 *
 * **Frames are matched by their exposure start, floored to microseconds.** Two frames with
 * the same microsecond are twins of one candidate, so neither is assured.
 *
 * Not thread-safe.
 */
class SampleRendezvous<S>(
    private val policy: SensorClockPolicy,
    /** When set, every sample is untrusted for this reason. */
    private val admission: TimingUntrustedReason?,
    private val emit: (payload: S, timing: SampleTiming) -> Unit,
    /** Receives samples that are handed on without a timing verdict. */
    private val pass: (payload: S) -> Unit = {},
    /** Called when a sample that had been assured is contradicted. */
    private val retracted: () -> Unit = {},
) {
    // A queued item. Ordered items carry zero for every timing field; drain and settle check
    // `ordered` before reading any other field.
    private class Pending<S>(
        val payload: S,
        /** The match key. */
        val ptsUs: Long,
        val recordedUs: Long,
        val outputNs: Long,
        val bytes: Int,
        val deadlineNs: Long,
        /**
         * Not matched to any frame and has no deadline: it is handed on untouched once
         * everything queued before it has settled.
         */
        val ordered: Boolean = false,
    )

    /** One candidate per exposure start, shared by its twins. */
    private class Frame(
        val number: Long,
        val lowerNs: Long?,
        val contiguous: Boolean,
        val arrivalNs: Long,
        val startNs: Long,
    ) {
        var result = Result.NONE

        /** When the result arrived. */
        var resultArrivalNs = 0L
        var twins: Int = 0
        var twinNumbers: ArrayList<Long>? = null
        var used = false

        /** Granted a bracket. */
        var assured = false

        /** Recorded after the stream was stopped, so having no sample is expected. */
        var afterStop = false

        /**
         * These are the same conditions under which settle gives an untrusted reason, so a
         * ruled-out frame is never waited for.
         */
        val ruledOut
            get() =
                twins > 0 || used || !contiguous || lowerNs == null
    }

    /** Map iteration order is insertion order, and frames arrive in stream order. */
    private val table = LinkedHashMap<Long, Frame>()
    // Holds only the first frame of each start; its twins are reached through twinOf. A frame's
    // entries in both maps are removed when it is evicted.
    private val byNumber = HashMap<Long, Frame>()
    private val twinOf = HashMap<Long, Frame>()

    /** Numbers of assured frames already forgotten, so that a later drop of one still retracts. */
    private val forgottenAssured = FrameRanges(policy.maxForgottenRanges)

    /** The twins of [forgottenAssured]. */
    private val forgottenAssuredTwins = FrameRanges(policy.maxForgottenRanges)

    /** Frame numbers reported dropped that are still ahead of [lastNumber]. */
    private val failedUnreported = LinkedHashSet<Long>()

    private val pending = ArrayDeque<Pending<S>>()
    private var pendingBytes = 0L

    /** The origin of the current generation. */
    private var originNs = Long.MIN_VALUE

    // Null until the first begin. Until then every frame counts as foreign.
    private var generation: Long? = null
    private var generations = 0

    /** The greatest frame number and exposure start recorded; both must advance. */
    private var lastNumber = Long.MIN_VALUE
    private var lastStartNs = Long.MIN_VALUE

    /** The last probe sequence counted. */
    private var lastSeq = -1L

    private var noMoreFrames = false
    private var framesEnded = false
    private var stopped = false
    private var cutShort = false

    // Once set, every sample settled afterwards is untrusted with this reason, and drain stops
    // waiting for results.
    private var broken: TimingUntrustedReason? = null

    private var closed = false

    private var frames = 0L
    private var tagsObserved = 0L
    private var samples = 0L
    private var bounded = 0L
    private var maxBoundUs: Long? = null
    private var firstReason: TimingUntrustedReason? = null
    private var maxPendingSamples = 0
    private var maxPendingBytes = 0L
    private var cancelled = 0L

    private var twins = 0L
    private var lateTwins = 0L
    private var gaps = 0L
    private var disordered = 0L
    private var foreignFrames = 0L
    private var prefixBounded = 0L
    private var dropped = 0L
    private var resultMismatches = 0L
    private var resultMissing = 0L
    private var lateResults = 0L
    private var contradictedAssured = 0L
    private var forgottenWithoutSample = 0L
    private var readouts = 0L
    private var readoutsAtStart = 0L
    private var readoutMinNs: Long? = null
    private var readoutMaxNs: Long? = null
    private var lateCallbacks = 0L
    private var lateCallbackSamples = 0L
    private var maxLatenessNs: Long? = null
    private val latenessClasses = LongArray(SensorClockSummary.LATENESS_CLASSES_NS.size + 1)
    private var lateStartSamples = 0L
    private var maxStartLatenessNs: Long? = null
    private var finishDeadlineNs: Long? = null
    private val gaveUp = LongArray(GaveUp.entries.size)
    private val untrusted = EnumMap<TimingUntrustedReason, Long>(TimingUntrustedReason::class.java)
    private val failures = ArrayList<String>()
    private val droppedByKind = sortedMapOf<String, Long>()
    private val droppedByRelation = sortedMapOf<String, Long>()
    private val dropDetails = ArrayList<String>()
    private var dropDetailsOmitted = 0L

    /** One line for each frame forgotten without a sample. */
    private val forgottenUnmatched = ArrayList<String>()

    /** Nothing is waiting. */
    val isIdle get() = pending.isEmpty()

    /** The soonest pending deadline. */
    fun nextDeadlineNs(): Long? {
        // Only the head's deadline matters, because drain never settles an item behind it. Drain
        // settles an ordered head at once, so its zero deadline is never the one returned here.
        val first = pending.firstOrNull() ?: return null
        val finishDeadline = finishDeadlineNs
        return if (finishDeadline == null) {
            first.deadlineNs
        } else {
            minOf(first.deadlineNs, finishDeadline)
        }
    }

    /** Starts a generation; a second, different generation breaks the clock. */
    fun begin(generation: Long, originNs: Long) {
        if (closed) return
        // A repeated call with the current generation does nothing. A different generation after
        // the first is counted and breaks the clock, but it is not adopted. Its frames stay
        // foreign, and each further call with it is counted again.
        if (this.generation != generation) {
            generations++
            framesEnded = false
            if (this.generation != null) {
                breakFor(TimingUntrustedReason.CLOCK_DISCONTINUITY)
                return
            }
            this.originNs = originNs
            this.generation = generation
        }
    }

    /** A probe frame and its exposure start. */
    fun onFrame(
        tag: ProbeTag?,
        frameNumber: Long,
        exposureStartNs: Long,
        arrivalNs: Long,
        nowNs: Long,
    ) {
        if (closed) {
            lateCallbacks++
            return
        }

        // Frames before any generation, or of another one, are not this stream's.
        if (generation == null || (tag != null && tag.generation != generation)) {
            foreignFrames++
            return
        }

        // A frame after stop is still recorded, but counted as a late callback.
        if (stopped) lateCallbacks++ else frames++

        // Both the number and the exposure start must advance; anything else breaks the clock.
        if (frameNumber <= lastNumber || exposureStartNs <= lastStartNs) {
            disordered++
            breakFor(TimingUntrustedReason.CLOCK_DISCONTINUITY)
            drain(nowNs)
            return
        }

        // Drops reported for numbers skipped over can no longer match a frame.
        failedUnreported.removeAll { it < frameNumber }

        // The very first frame follows nothing, so it counts as contiguous.
        val first = lastNumber == Long.MIN_VALUE
        val contiguous = first || frameNumber == lastNumber + 1
        if (!contiguous) gaps++
        // The first frame of a stream whose probe sequence has already moved on is bounded
        // by the origin instead.
        val lower = when {
            tag == null -> null
            // Only a first frame whose tag has seq 0 keeps the tag's own lower bound.
            first && tag.seq != 0L -> {
                prefixBounded++
                originNs
            }
            else -> tag.lowerNs
        }
        lastNumber = frameNumber
        lastStartNs = exposureStartNs

        // Each probe tag is counted once.
        if (tag != null && tag.seq != lastSeq) {
            lastSeq = tag.seq
            tagsObserved++
        }

        // Frames are keyed by their exposure start in microseconds.
        val key = Math.floorDiv(exposureStartNs, 1000L)
        val late = table[key]
        // Removed whether or not the frame turns out to be a twin, so a remembered drop is applied
        // at most once.
        val reportedFailed = failedUnreported.remove(frameNumber)

        if (late != null) {
            // A second frame with the same start is a twin of the first.
            twins++
            if (late.assured) lateTwins++
            late.twins++
            var twinNumbers = late.twinNumbers
            if (twinNumbers == null) {
                twinNumbers = ArrayList<Long>(1)
                late.twinNumbers = twinNumbers
            }
            twinNumbers.add(frameNumber)
            twinOf[frameNumber] = late

            // A twin already reported dropped contradicts an assured sample.
            if (reportedFailed && late.assured) retract()
        } else {
            val frame = Frame(
                frameNumber,
                lower,
                contiguous,
                arrivalNs,
                exposureStartNs,
            )
            byNumber[frameNumber] = frame
            // A drop reported before the frame arrived stands as its result. A later capture
            // result cannot replace it, because only NONE is overwritten.
            if (reportedFailed) frame.result = Result.FAILED
            frame.afterStop = stopped
            table[key] = frame
        }
        // Insertion order is stream order, so the oldest frame goes first. A sample still waiting
        // for an evicted frame finds no entry and settles untrusted.
        while (table.size > policy.maxFrames) {
            val evict = table.remove(table.keys.first())
            if (evict != null) forget(evict)
        }
        drain(nowNs)
    }

    /** A frame's capture result. `sensorTimestampNs == null` is recorded as such. */
    fun onFrameCompleted(
        frameNumber: Long,
        sensorTimestampNs: Long?,
        arrivalNs: Long,
        nowNs: Long,
    ) {
        if (closed) {
            lateCallbacks++
            return
        }

        val frame = byNumber[frameNumber]
        if (frame == null) {
            // A result for a forgotten assured frame can no longer be checked.
            if (forgottenAssured.contains(frameNumber)) {
                resultMismatches++
                retract()
                drain(nowNs)
            }
            return
        }

        val result = when (sensorTimestampNs) {
            null -> Result.NULL
            // The comparison is to the nanosecond, not to the floored key: a timestamp 1 ns off
            // counts as mismatching.
            frame.startNs -> Result.MATCHING
            else -> Result.MISMATCHING
        }
        // A mismatching timestamp ends trust in the stream, and contradicts a sample
        // already assured on this frame.
        if (result == Result.MISMATCHING) {
            // The clock breaks even when the frame's sample has already settled, and even when an
            // earlier result is the one kept.
            resultMismatches++
            breakFor(TimingUntrustedReason.EVIDENCE_CONTRADICTORY)
            if (frame.assured) contradicted()
        }
        // Only the first result is kept.
        if (frame.used) lateResults++
        if (frame.result == Result.NONE) {
            frame.result = result
            frame.resultArrivalNs = arrivalNs
        }
        drain(nowNs)
    }

    /** Readout start relative to the frame's exposure start; unknown frames are ignored. */
    fun onReadout(frameNumber: Long, readoutStartNs: Long) {
        if (closed) return
        val frame = byNumber[frameNumber] ?: return
        val delta = TimingMath.sub(readoutStartNs, frame.startNs)
        readouts++
        if (delta == 0L) readoutsAtStart++
        readoutMinNs = minOf(readoutMinNs ?: delta, delta)
        readoutMaxNs = maxOf(readoutMaxNs ?: delta, delta)
    }

    /** A frame that failed; an assured sample resting on it is retracted. */
    fun onFrameDropped(frameNumber: Long, nowNs: Long) {
        if (closed) {
            lateCallbacks++
            return
        }
        dropped++
        val frame = byNumber[frameNumber]
        val knownTwin = twinOf[frameNumber]
        if (frame != null) {
            // A drop replaces any result on an unassured frame, including a matching one, so a
            // sample still waiting on it settles without a bound.
            if (frame.assured) retract() else frame.result = Result.FAILED
        } else if (knownTwin != null) {
            // A dropped twin matters only if its first frame was assured. Otherwise the twin has
            // already ruled that frame out.
            if (knownTwin.assured) retract()
        } else if (frameNumber > lastNumber) {
            // Not seen yet: remembered until its frame arrives.
            failedUnreported.add(frameNumber)
            // LinkedHashSet keeps insertion order, so the oldest remembered drop is evicted first.
            while (failedUnreported.size > policy.maxFrames) {
                failedUnreported.remove(failedUnreported.first())

                // A drop that has to be forgotten can no longer be checked.
                breakFor(TimingUntrustedReason.EVIDENCE_CONTRADICTORY)
            }
        } else if (forgottenAssured.contains(frameNumber) || forgottenAssuredTwins.contains(frameNumber)) {
            // Any other number at or below lastNumber is ignored.
            retract()
        }
        drain(nowNs)
    }

    /** Records a reported drop, classified by what is known of its frame. */
    fun onDropReport(
        kind: String,
        frameNumber: Long,
        encoderOutput: Boolean,
        origin: String,
        arrivalNs: Long,
    ) {
        // Unlike the other callbacks, this one still counts a report after close, under the
        // relation after_close.
        val live = frameNumber in byNumber
        val twin = frameNumber in twinOf
        // Branches are tried in order. A live frame is classified before any twin entry, and the
        // forgotten ranges are consulted only for numbers no longer held.
        val relation = when {
            closed -> "after_close"

            (live && byNumber.getValue(frameNumber).assured) -> "assured_sample"

            (live && byNumber.getValue(frameNumber).used) -> "settled_unassured"

            live -> "no_sample_yet"

            (twin && twinOf.getValue(frameNumber).assured) -> "twin_of_assured_sample"

            twin -> "twin"

            frameNumber > lastNumber -> "before_start_report"

            forgottenAssured.contains(frameNumber) -> "forgotten_assured_sample"

            forgottenAssuredTwins.contains(frameNumber) -> "forgotten_twin_of_assured_sample"

            else -> "not_remembered"
        }
        val kindKey = if (encoderOutput) kind else "${kind}_other_output"
        droppedByKind[kindKey] = (droppedByKind[kindKey] ?: 0L) + 1L
        droppedByRelation[relation] = (droppedByRelation[relation] ?: 0L) + 1L
        // Details are bounded; overflow is only counted.
        if (dropDetails.size >= policy.maxDropDetails) {
            dropDetailsOmitted++
            return
        }
        // The frame this report lands on, if any. A twin points to its start's frame.
        val subject = byNumber[frameNumber] ?: twinOf[frameNumber]
        val target = if (encoderOutput) "encoder" else "other"
        val start = when {
            frameNumber in byNumber -> "yes"

            frameNumber in twinOf -> "twin_of_${twinOf.getValue(frameNumber).number}"

            else -> "no"
        }
        dropDetails.add(
            buildString {
                append("drop")
                append(" kind=").append(kind)
                append(" target=").append(target)
                append(" ").append(origin)
                append(" frame=").append(frameNumber)
                append(" arrivalNs=").append(arrivalNs)
                append(" start=").append(start)
                append(" result=").append(subject?.result?.name?.lowercase() ?: "unknown")
                append(" ptsUs=").append(subject?.let { Math.floorDiv(it.startNs, 1000L) } ?: "unknown")
                append(
                    " sample=" +
                        when {
                            subject == null -> "unknown"
                            subject.assured -> "assured"
                            subject.used -> "unassured"
                            else -> "none"
                        },
                )
                append(" relation=").append(relation)
            },
        )
    }

    /** The frames of `generation` have ended. */
    fun onFramesEnded(
        generation: Long,
        nowNs: Long,
    ) {
        if (closed) {
            lateCallbacks++
            return
        }

        if (generation != this.generation) {
            foreignFrames++
            return
        }
        // With no more frames, drain stops waiting. Every queued sample settles at once with the
        // verdict its frame already has.
        noMoreFrames = true
        framesEnded = true
        drain(nowNs)
    }

    /** Frame callbacks were lost. */
    fun onLost(nowNs: Long) {
        if (closed) return
        breakFor(TimingUntrustedReason.CLOCK_DISCONTINUITY)
        noMoreFrames = true
        drain(nowNs)
    }

    /** An encoded sample; its PTS is the key to its frame. */
    fun onSample(
        payload: S,
        ptsUs: Long,
        recordedUs: Long,
        outputElapsedNs: Long,
        bytes: Int,
        nowNs: Long,
    ) {
        samples++
        val admission = admission
        // Only cancel sets stopped, and closed is set only after a flush; both leave the queue
        // empty. An immediate emit here therefore never overtakes a queued sample. With admission
        // set, nothing is ever queued.
        if (closed || stopped || admission != null) {
            val reason = admission
                ?: broken
                ?: TimingUntrustedReason.FRAME_UNIDENTIFIED
            give(payload, SampleTiming.Untrusted(reason), ptsUs, null)
            return
        }
        // The deadline counts from the sample's output time, not from nowNs. A sample that reaches
        // this method late may already be expired and settle in the drain below.
        pending.addLast(Pending(payload, ptsUs, recordedUs, outputElapsedNs, bytes, TimingMath.add(outputElapsedNs, policy.rendezvousWaitNs)))
        pendingBytes += bytes
        // Bounded both by count and by bytes.
        while (pending.size > policy.maxPendingSamples || pendingBytes > policy.maxPendingBytes) {
            settle(take(), GaveUp.OVERFLOWED)
        }
        maxPendingSamples = maxOf(maxPendingSamples, pending.size)
        maxPendingBytes = maxOf(maxPendingBytes, pendingBytes)
        drain(nowNs)
    }

    /** A chunk that needs no timing; it keeps its place behind the samples already waiting. */
    fun onOrdered(
        payload: S,
        bytes: Int,
        nowNs: Long,
    ) {
        // Ordered chunks go straight through when nothing is waiting, or after cancel or close.
        if (closed || stopped || pending.isEmpty()) {
            // Nothing to wait behind.
            pass(payload)
            return
        }

        pending.addLast(Pending(payload, 0L, 0L, 0L, bytes, 0L, ordered = true))
        pendingBytes += bytes

        while (pending.size > policy.maxPendingSamples || pendingBytes > policy.maxPendingBytes) {
            settle(take(), GaveUp.OVERFLOWED)
        }
        drain(nowNs)
    }

    fun onTick(nowNs: Long) = drain(nowNs)

    /** Sets the deadline by which every waiting sample settles. */
    fun finish(nowNs: Long) {
        if (closed) return
        // Set only once; later calls never push the deadline back.
        if (finishDeadlineNs == null) {
            finishDeadlineNs = TimingMath.add(nowNs, policy.finalisationNs)
        }
        drain(nowNs)
    }

    /** Settles every waiting sample, applying every verdict already known. */
    fun flush() {
        // Every item settles as ENDED, whatever its deadline. Ordered chunks are passed on in
        // their place.
        while (pending.isNotEmpty()) settle(take(), GaveUp.ENDED)
    }

    /** Close after flushing pending samples once. */
    fun close() {
        // A second close flushes an empty queue. After close, samples are emitted at once.
        flush()
        closed = true
    }

    /** Discards the waiting samples without emitting them. */
    fun cancel() {
        if (closed) return

        // A cancel after stop is not a recording cut short.
        if (!stopped) cutShort = true

        // Ordered chunks are not counted as cancelled samples.
        cancelled += pending.count { !it.ordered }
        // Queued ordered chunks are discarded too and never reach pass.
        pending.clear()
        pendingBytes = 0L
        stopped = true
    }

    private fun take(): Pending<S> {
        val item = pending.removeFirst()
        pendingBytes -= item.bytes
        return item
    }

    /**
     * Settle the head while its frame has reported, the stream has passed it, or a
     * deadline has expired. The head is never passed over.
     */
    private fun drain(nowNs: Long) {
        while (true) {
            val head = pending.firstOrNull() ?: return
            // A sample matches a frame only when its PTS equals that frame's exposure start
            // floored to microseconds.
            val state = if (head.ordered) null else table[head.ptsUs]
            val why =
                // Not a frame, so nothing is waited for.
                if (head.ordered) {
                    GaveUp.ENDED
                } else if (broken != null || noMoreFrames) {
                    GaveUp.ENDED
                } else if (state != null && (state.result != Result.NONE || state.ruledOut)) {
                    GaveUp.ENDED
                } else if (state == null && lastStartNs != Long.MIN_VALUE && Math.floorDiv(lastStartNs, 1000L) > head.ptsUs) {
                    GaveUp.PASSED
                } else if (nowNs >= head.deadlineNs) {
                    GaveUp.EXPIRED
                } else {
                    val finishDeadline = finishDeadlineNs
                    // No deadline has passed, so the head keeps waiting, and so does everything
                    // behind it.
                    if (finishDeadline == null || nowNs < finishDeadline) return
                    GaveUp.ENDED
                }
            settle(take(), why)
        }
    }

    private fun settle(
        p: Pending<S>,
        why: GaveUp,
    ) {
        if (p.ordered) {
            pass(p.payload)
            return
        }

        val frame =
            table[p.ptsUs] ?: run {
                gaveUp[why.ordinal]++
                give(
                    p.payload,
                    SampleTiming.Untrusted(broken ?: TimingUntrustedReason.FRAME_UNIDENTIFIED),
                    p.ptsUs,
                    why.name.lowercase(),
                )
                return
            }

        // Positive when the frame callback came after the sample was output.
        val startLateness = TimingMath.sub(frame.arrivalNs, p.outputNs)
        if (startLateness > 0L) lateStartSamples++
        maxStartLatenessNs = maxOf(maxStartLatenessNs ?: startLateness, startLateness)
        // NONE and FAILED have no delivery time, so they are left out of the lateness figures.
        val deliveredNs = if (frame.result == Result.MATCHING || frame.result == Result.NULL || frame.result == Result.MISMATCHING) {
            maxOf(frame.arrivalNs, frame.resultArrivalNs)
        } else {
            null
        }
        if (deliveredNs != null) {
            val lateness = TimingMath.sub(deliveredNs, p.outputNs)
            if (lateness > 0L) lateCallbackSamples++
            maxLatenessNs = maxOf(maxLatenessNs ?: lateness, lateness)
            // The slot is the first class whose threshold is at least the lateness. Anything
            // beyond every threshold goes in the extra last slot.
            latenessClasses[SensorClockSummary.LATENESS_CLASSES_NS.indexOfFirst { lateness <= it }.let { if (it < 0) latenessClasses.size - 1 else it }]++
        }
        val lower = frame.lowerNs
        val reason =
            broken ?: when {
                // This is checked before the result, so an ambiguous frame is untrusted even when
                // its result matched.
                frame.twins > 0 || frame.used || !frame.contiguous -> TimingUntrustedReason.FRAME_AMBIGUOUS
                lower == null -> TimingUntrustedReason.PROBE_MISSING
                // A lower bound later than the sample's output time would give an inverted
                // bracket.
                lower > p.outputNs -> TimingUntrustedReason.EVIDENCE_CONTRADICTORY
                frame.result == Result.MATCHING -> null
                frame.result == Result.MISMATCHING -> TimingUntrustedReason.EVIDENCE_CONTRADICTORY
                else -> {
                    // No matching result: missing, null or failed.
                    resultMissing++
                    if (frame.result == Result.NONE) gaveUp[why.ordinal]++
                    val detail =
                        "frame=${frame.number} result=" +
                            if (frame.result == Result.NONE) {
                                "missing ${why.name.lowercase()}"
                            } else {
                                frame.result.name.lowercase()
                            }
                    // Marking the frame used makes any later sample with the same PTS ambiguous.
                    frame.used = true
                    give(p.payload, SampleTiming.Untrusted(TimingUntrustedReason.FRAME_UNIDENTIFIED), p.ptsUs, detail)
                    return
                }
            }
        // Used regardless of trust: the sample is settled, and its frame is spent.
        frame.used = true
        if (reason != null) {
            give(p.payload, SampleTiming.Untrusted(reason), p.ptsUs, "frame=${frame.number}")
            return
        }
        // lower is non-null here: a null lower gives PROBE_MISSING, and every reason returns
        // above.
        val bracket = CaptureBracket.ofNanos(lower!!, p.outputNs)
        frame.assured = true
        give(
            p.payload,
            SampleTiming.Bounded(bracket.errorBoundUs(p.recordedUs, FrameAssociator.RECORDED_QUANTIZATION_US)),
            p.ptsUs,
            null,
        )
    }

    private fun give(
        payload: S,
        timing: SampleTiming,
        ptsUs: Long,
        detail: String?,
    ) {
        when (timing) {
            is SampleTiming.Bounded -> {
                bounded++
                maxBoundUs = maxOf(maxBoundUs ?: 0L, timing.errorBoundUs)
            }
            is SampleTiming.Untrusted -> {
                untrusted.merge(timing.reason, 1L, Long::plus)
                if (firstReason == null) firstReason = timing.reason
                if (failures.size < policy.maxFailureDetails) {
                    failures.add("ptsUs=$ptsUs reason=${timing.reason.wire}${if (detail == null) "" else " $detail"}")
                }
            }
        }
        emit(payload, timing)
    }

    /**
     * Drops a frame, remembering the numbers of an assured one and its twins so that a later
     * drop of them still retracts.
     */
    private fun forget(frame: Frame) {
        // Frames recorded after stop were never expected to get a sample, so they are not counted.
        if (!frame.used && !frame.afterStop) {
            forgottenWithoutSample++
            if (forgottenUnmatched.size < policy.maxDropDetails) forgottenUnmatched.add(unmatched(frame))
        }
        byNumber.remove(frame.number)
        val twins = frame.twinNumbers
        if (twins != null) for (e in twins) twinOf.remove(e)

        if (!frame.assured) return
        // Kept after the frame is gone, so a later result or drop for this number still retracts.
        forgottenAssured.add(frame.number)
        if (twins !=
            null
        ) {
            for (e in twins) forgottenAssuredTwins.add(e)
        }
    }

    /** Ends trust in the stream and reports the contradicted sample. */
    private fun retract() {
        // The clock breaks first, so every sample settled afterwards is untrusted. contradicted on
        // its own only counts and reports.
        breakFor(TimingUntrustedReason.EVIDENCE_CONTRADICTORY)
        contradicted()
    }

    /** Counts and reports an assured sample that has been contradicted. */
    private fun contradicted() {
        contradictedAssured++
        retracted()
    }

    /** Only the first cause is kept. */
    private fun breakFor(reason: TimingUntrustedReason) {
        if (broken == null) {
            broken = reason
        }
    }

    /** One line describing a frame that has no sample. */
    private fun unmatched(frame: Frame) =
        "unmatched_frame frame=${frame.number} arrivalNs=${frame.arrivalNs} " +
            "ptsUs=${Math.floorDiv(frame.startNs, 1000L)} result=${frame.result.name.lowercase()} twins=${frame.twins}"

    /** Closed, and either the single generation ended or nothing was assured. */
    private fun closureConfirmed(): Boolean {
        val complete = closed
        val generationComplete = framesEnded && generations == 1
        // When no sample was ever bounded, an unfinished or repeated generation cannot have
        // undermined an assurance.
        val borrowedEvidenceAbandoned = bounded == 0L
        return complete && (generationComplete || borrowedEvidenceAbandoned)
    }

    fun summary(): SensorClockSummary {
        return SensorClockSummary(
            policyVersion = policy.version,
            frames = frames,
            tagsObserved = tagsObserved,
            samples = samples,
            bounded = bounded,
            untrusted = untrusted.toMap(),
            expired = gaveUp[GaveUp.EXPIRED.ordinal],
            passed = gaveUp[GaveUp.PASSED.ordinal],
            overflowed = gaveUp[GaveUp.OVERFLOWED.ordinal],
            unresolvedAtEnd = gaveUp[GaveUp.ENDED.ordinal],
            cancelled = cancelled,
            cutShort = cutShort,
            foreignFrames = foreignFrames,
            lateCallbacks = lateCallbacks,
            gaps = gaps,
            twins = twins,
            lateTwins = lateTwins,
            prefixBounded = prefixBounded,
            disordered = disordered,
            dropped = dropped,
            resultMismatches = resultMismatches,
            resultMissing = resultMissing,
            lateResults = lateResults,
            contradictedAssured = contradictedAssured,
            readouts = readouts,
            readoutsAtStart = readoutsAtStart,
            readoutMinNs = readoutMinNs,
            readoutMaxNs = readoutMaxNs,
            lateCallbackSamples = lateCallbackSamples,
            maxLatenessNs = maxLatenessNs,
            latenessClasses = latenessClasses.toList(),
            lateStartSamples = lateStartSamples,
            maxStartLatenessNs = maxStartLatenessNs,
            maxPendingSamples = maxPendingSamples,
            maxPendingBytes = maxPendingBytes,
            maxBoundUs = maxBoundUs,
            firstReason = firstReason,
            failures = failures.toList(),
            framesEnded = framesEnded && generations == 1,
            closureConfirmed = closureConfirmed(),
            droppedByKind = droppedByKind.toMap(),
            droppedByRelation = droppedByRelation.toMap(),
            dropDetails = dropDetails.toList(),
            dropDetailsOmitted = dropDetailsOmitted,
            // Frames still waiting without a sample count too; frames recorded after stop
            // do not.
            framesWithoutSample = forgottenWithoutSample + table.values.count { !it.used && !it.afterStop },
            unmatchedFrameDetails =
                (
                    forgottenUnmatched +
                        table.values
                            .filter { !it.used && !it.afterStop }
                            .map(::unmatched)
                ).take(policy.maxDropDetails),
        )
    }

    private enum class Result { NONE, MATCHING, NULL, MISMATCHING, FAILED }
    private enum class GaveUp { EXPIRED, PASSED, OVERFLOWED, ENDED }
}
