/*
 * Pairs each encoder sample's pts with a captured sensor frame and summarises the timing relations
 * of one leg. analyse first calls estimateShift on the sample pts and the floored sensor
 * microseconds. It then uses that shift and a window of half the smallest sensor gap to pair each
 * sample with its nearest frame through nearestIndex. One pass over the samples fills the
 * per-sample rows, counters and value lists; later passes over those rows, over the frames in
 * capture order and over the tags add the delta, frame and probe checks. Every failed check
 * appends a kind-keyed map to one shared anomaly list, whose size is written into the summary
 * last.
 */
package video.pose.app.lab.clock

/**
 * Turns one leg's captured data into the pts-to-sensor shift, the per-sample
 * rows, the per-tag rows, the anomaly list and the summary blocks.
 */
object ClockLabAnalysis {

    /** Sub-microsecond remainders round down, also for negative values. */
    private fun floorUs(ns: Long): Long = Math.floorDiv(ns, 1_000L)

    /** Whether the entry of [sorted] nearest to [target] lies within [tolerance]. */
    private fun near(sorted: LongArray, target: Long, tolerance: Long): Boolean {
        // Only an empty array gives -1, so an empty side is never near; a tolerance of 0 asks for
        // exact equality.
        val i = nearestIndex(sorted, target)
        return i >= 0 && kotlin.math.abs(sorted[i] - target) <= tolerance
    }

    /** Distinct count, min, max and number of changes between consecutive values. */
    private fun stability(name: String, values: List<Long>): List<Pair<String, Any?>> {
        // An empty list gives 0 distinct, null min and max, and 0 changes.
        val distinct = values.distinct().size
        val min = values.minOrNull()
        val max = values.maxOrNull()
        // Counts neighbours that differ, in list order: [10, 10, 20, 10] has 2 distinct values and
        // 2 changes.
        val changes = (1 until values.size).count { values[it] != values[it - 1] }
        return listOf(
            "${name}Distinct" to distinct,
            "${name}Min" to min,
            "${name}Max" to max,
            "${name}Changes" to changes,
        )
    }

    /**
     * Index of the entry nearest to [target]; on a tie the lower one.
     * -1 for an empty array.
     */
    fun nearestIndex(sorted: LongArray, target: Long): Int {
        // The search below needs at least one entry.
        if (sorted.isEmpty()) return -1
        var lo = 0
        var hi = sorted.lastIndex
        // On exit lo is the first index whose value is at least target, or lastIndex if every
        // value is smaller.
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (sorted[mid] < target) lo = mid + 1 else hi = mid
        }
        // Checks the left neighbour as well, and <= gives ties to it: for [10, 20] and target 15,
        // lo is 1 but 15-10 <= 20-15, so 0 is returned; for target 16 the test fails and 1 is
        // returned.
        return if (lo > 0 && target - sorted[lo - 1] <= sorted[lo] - target) lo - 1 else lo
    }

    /** Larger captures are scored on a stride so that about this many pts are used. */
    private const val SCORE_SAMPLES = 300

    /**
     * tolerant counts sampled pts within 1 µs of a sensor time, exact those at distance 0.
     */
    private class Scored(val shift: Long, val tolerant: Int, val exact: Int)

    /**
     * Candidates are the differences between the first, middle and last pts
     * and every sensor timestamp. Each candidate is scored by how many sampled
     * pts land within 1 µs of a sensor timestamp. Ties: more exact matches,
     * then the smaller absolute shift, then the smaller shift. The runner-up
     * is the best candidate more than 1 µs away from the winner.
     * Null for an empty side.
     */
    fun estimateShift(ptsUs: LongArray, frameUs: LongArray): ShiftEstimate? {
        /**
         * Both sides must be non-empty, so at least one candidate exists and first() below cannot
         * fail.
         */
        if (ptsUs.isEmpty() || frameUs.isEmpty()) return null
        /**
         * Sorted so that near and nearestIndex can binary-search it.
         */
        val frames = frameUs.sortedArray()
        /**
         * With 1000 pts the step is 3, so indices 0, 3, …, 999 give 334 scored pts; below 600 pts
         * the step is 1 and every pts is scored.
         */
        val step = maxOf(1, ptsUs.size / SCORE_SAMPLES)
        val sampled = ptsUs.filterIndexed { i, _ -> i % step == 0 }
        val candidates = sequence {
            // With one pts all three anchors coincide; toHashSet removes duplicate shifts, so each
            // is scored once.
            for (anchor in listOf(ptsUs.first(), ptsUs[ptsUs.size / 2], ptsUs.last())) {
                for (q in frames) yield(anchor - q)
            }
        }.toHashSet()
        val scored = candidates.map { shift ->
            val tolerant = sampled.count { pts -> near(frames, pts - shift, 1L) }
            val exact = sampled.count { pts -> near(frames, pts - shift, 0L) }
            Scored(shift, tolerant, exact)
        }
        val order = compareByDescending<Scored> { it.tolerant }
            .thenByDescending { it.exact }
            .thenBy { kotlin.math.abs(it.shift) }
            .thenBy { it.shift }
        /**
         * The comparator puts the highest tolerant count first, so the winner explains the most
         * sampled pts.
         */
        val best = scored.sortedWith(order).first()
        /**
         * Drops the winner and shifts within 1 µs of it; if nothing remains, the runner-up shift
         * is null and its count 0.
         */
        val runnerUp = scored
            .filter { kotlin.math.abs(it.shift - best.shift) > 1 }
            .sortedWith(order)
            .firstOrNull()
        /**
         * explained is out of scored, the number of sampled pts, not out of all pts.
         */
        return ShiftEstimate(
            shiftUs = best.shift,
            explained = best.tolerant,
            runnerUpShiftUs = runnerUp?.shift,
            runnerUpExplained = runnerUp?.tolerant ?: 0,
            scored = sampled.size,
        )
    }

    /**
     * @param realtime output and sensor times are comparable; only then are
     *   the output delay and the probe lead computed.
     * @param sensorBase the sensor timestamps share the pts base; only then
     *   are the bound w and the truncation classified.
     */
    internal fun analyse(
        o: Observed,
        realtime: Boolean,
        sensorBase: Boolean,
    ): LegAnalysis {
        // Sorting keeps frameUs parallel to frames, so an index returned by nearestIndex also
        // indexes frames.
        val frames = o.frames.sortedBy { it.sensorNs }
        val frameUs = LongArray(frames.size) { floorUs(frames[it].sensorNs) }
        // If two probes share a tag number, the later one wins the lookup.
        val tagsByNumber = o.tags.associateBy { it.tag }
        val anomalies = mutableListOf<Map<String, Any?>>()

        // The LinkedHashMap keeps kind first and the fields in the order given.
        fun anomaly(kind: String, vararg fields: Pair<String, Any?>) {
            anomalies.add(LinkedHashMap<String, Any?>().apply {
                put("kind", kind)
                fields.forEach { put(it.first, it.second) }
            })
        }

        // The shift is scored on the samples in their given order.
        val shiftEstimate = estimateShift(LongArray(o.samples.size) { o.samples[it].ptsUs }, frameUs)

        // Match window: half the smallest positive sensor gap, at least one microsecond.
        val minGapUs = (1 until frameUs.size)
            .map { frameUs[it] - frameUs[it - 1] }
            .filter { it > 0 }
            .minOrNull()
        // Sensor times 0, 33333, 66666 µs give a window of 16666 µs; with fewer than two distinct
        // times minGapUs is null and the window is 1 µs.
        val matchWindow = maxOf(1L, (minGapUs ?: 2L) / 2)

        // Single pass over the samples.
        var exactOne = 0
        var exactNone = 0
        var exactMulti = 0
        var unmatched = 0
        var startedAfterSample = 0
        var resultAfterSample = 0
        var resultMissing = 0
        var remAboveHalf = 0
        val deltaValues = mutableListOf<Long>()
        val outputDelays = mutableListOf<Long>()
        val startedLead = mutableListOf<Long>()
        val resultLead = mutableListOf<Long>()
        val brackets = mutableListOf<Long>()
        val wValues = mutableListOf<Long>()
        val claims = HashMap<Long, Int>()
        // Indexed by the sample's own index, then read again for the claimed range and for the
        // first sample.
        val matched = arrayOfNulls<FrameObs>(o.samples.size)
        val perSample = ArrayList<Map<String, Any?>>(o.samples.size)

        var lastPts: Long? = null
        for (s in o.samples) {
            // Each pts is compared with the previous sample's pts only.
            lastPts?.let { if (s.ptsUs <= it) anomaly("pts_not_increasing", "sample" to s.index, "ptsUs" to s.ptsUs, "previousPtsUs" to it) }
            lastPts = s.ptsUs

            // Counts raw pts equal to a floored sensor time without the shift, so it shows whether
            // pts already sits on the sensor base.
            val exactCount = frameUs.count { it == s.ptsUs }
            when (exactCount) {
                0 -> exactNone++
                1 -> exactOne++
                else -> exactMulti++
            }

            // Without a shift estimate the index stays -1 and the sample counts as unmatched.
            val frameIndex = shiftEstimate?.let {
                nearestIndex(frameUs, s.ptsUs - it.shiftUs)
            } ?: -1
            // The !! holds because frameIndex is non-negative only when shiftEstimate is non-null.
            val nearest = if (frameIndex >= 0 &&
                kotlin.math.abs(frameUs[frameIndex] - (s.ptsUs - shiftEstimate!!.shiftUs)) <= matchWindow
            ) {
                frames[frameIndex]
            } else {
                null
            }
            // Stored at s.index, not at the loop position.
            matched[s.index] = nearest

            val row = linkedMapOf<String, Any?>(
                "i" to s.index,
                "ptsUs" to s.ptsUs,
                "sync" to s.sync,
                "bytes" to s.bytes,
                "outputNs" to s.outputNs,
                "exact" to exactCount,
            )
            if (nearest == null) {
                unmatched++
                anomaly("sample_unmatched", "sample" to s.index, "ptsUs" to s.ptsUs, "outputNs" to s.outputNs)
                row["frame"] = null
            } else {
                // delta does not subtract the shift. rem is the sub-microsecond part in 0..999
                // even for negative times: sensorNs 1_234_567 floors to 1234 µs with rem 567,
                // which counts as above half.
                val delta = s.ptsUs - floorUs(nearest.sensorNs)
                deltaValues.add(delta)
                val rem = Math.floorMod(nearest.sensorNs, 1_000L)
                if (rem >= 500) remAboveHalf++
                claims[nearest.frameNumber] = (claims[nearest.frameNumber] ?: 0) + 1

                // A negative lead means the capture-started time lies after the sample's output
                // time.
                val aLeft = s.outputNs - nearest.startedAtNs
                startedLead.add(aLeft)
                if (aLeft < 0) {
                    startedAfterSample++
                    anomaly("started_after_sample", "sample" to s.index, "frame" to nearest.frameNumber, "lateNs" to -aLeft)
                }
                // A frame without a result time counts as resultMissing and adds no lead.
                val aRight = nearest.resultAtNs?.let { s.outputNs - it }
                if (aRight == null) {
                    resultMissing++
                } else {
                    resultLead.add(aRight)
                    if (aRight < 0) resultAfterSample++
                }
                // Only with realtime does the output delay go into outputDelays.
                val delay = if (realtime) s.outputNs - nearest.sensorNs else null
                delay?.let(outputDelays::add)

                // A frame tag unknown among the probes gives no bracket and no w.
                val probeTag = nearest.tag?.let(tagsByNumber::get)
                val w: Long?
                if (probeTag == null) {
                    w = null
                } else {
                    // The bracket is recorded even when the bases are not comparable.
                    brackets.add(s.outputNs - probeTag.lowerNs)
                    w = if (realtime && sensorBase) {
                        // lower ≤ pts ≤ callback, so the same distance bounds
                        // the difference for hypotheses near 0 as well.
                        val spread = maxOf(
                            kotlin.math.abs(s.ptsUs * 1_000 - probeTag.lowerNs),
                            kotlin.math.abs(s.ptsUs * 1_000 - s.outputNs),
                        )
                        // u rounds up to whole µs and adds 1: a spread of 1500 ns gives
                        // (1500+999)/1000 = 2, so u = 3.
                        val u = (spread + 999) / 1_000 + 1 // +1 µs keine echte Genauigkeit
                        wValues.add(u)
                        // Contradictory when the lower time is after the output time or the sensor
                        // time is before the lower time.
                        if (probeTag.lowerNs > s.outputNs || nearest.sensorNs < probeTag.lowerNs) {
                            anomaly(
                                "bracket_contradictory",
                                "sample" to s.index, "frame" to nearest.frameNumber,
                                "lowerNs" to probeTag.lowerNs, "sensorNs" to nearest.sensorNs,
                                "outputNs" to s.outputNs,
                            )
                        }
                        u
                    } else {
                        // Without a comparable base no bound is computed.
                        null
                    }
                }
                // Appended after the base fields; unmatched rows carry only frame = null, so later
                // passes read their deltaUs as null.
                row += listOf(
                    "frame" to nearest.frameNumber,
                    "sensorNs" to nearest.sensorNs,
                    "readoutNs" to nearest.readoutNs,
                    "deltaUs" to delta,
                    "remNs" to rem,
                    "tag" to nearest.tag,
                    "startedLeadNs" to aLeft,
                    "resultLeadNs" to aRight,
                    "outputDelayNs" to delay,
                    "wUs" to w,
                )
            }
            perSample.add(row)
        }

        // Sorted by count descending, then delta ascending: deltas [0, 0, 1, 1, 2] make 0 the
        // usual value.
        val histogram = deltaValues.groupingBy { it }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
        // Anomalies only against the most frequent delta.
        val usual = histogram.firstOrNull()?.key
        for (row in perSample) {
            // Rows without a delta (unmatched samples) are skipped.
            val delta = row["deltaUs"] as Long? ?: continue
            if (usual == null || delta != usual) {
                anomaly("sample_delta", "sample" to row["i"], "frame" to row["frame"], "deltaUs" to delta, "usualUs" to usual, "remNs" to row["remNs"])
            }
        }
        // A frame claimed by several samples is reported once, with its count.
        for ((frameNumber, count) in claims) {
            if (count > 1) anomaly("frame_claimed_twice", "frame" to frameNumber, "samples" to count)
        }

        // The checks run in order and the first that holds decides.
        val truncation = when {
            !sensorBase -> "not_applicable"
            deltaValues.isEmpty() -> "not_applicable"
            // No remainder of 500 ns or more was seen.
            remAboveHalf == 0 ->
                // Rounding would move a remainder above one half here as well,
                // and none was seen: no statement about the direction.
                if (deltaValues.all { it == 0L }) "inconclusive_no_remainder_above_half" else "other"
            // Reached only when some remainder was at least 500 ns; unmatched rows count as 0
            // here.
            perSample.all { (it["deltaUs"] as Long? ?: 0L) == 0L } -> "floor"
            // rem / 500 is 1 for rem ≥ 500 and 0 otherwise, so a row with rem 567 must have delta
            // 1 to fit rounding.
            perSample.all { val d = it["deltaUs"] as Long?; d == null || d == ((it["remNs"] as Long) / 500L) } -> "round"
            else -> "other"
        }

        // Frame rows over the whole leg, in capture order.
        val firstMatched = matched.filterNotNull().minOfOrNull { it.frameNumber }
        val lastMatched = matched.filterNotNull().maxOfOrNull { it.frameNumber }
        var numbersSkipped = 0L
        var captureFailed = 0
        var encoderLost = 0
        var timestampDiffers = 0
        var untagged = 0
        val intervals = mutableListOf<Long>()
        val intervalsAtReplace = mutableListOf<Long>()
        val intervalsElsewhere = mutableListOf<Long>()
        val readoutLead = mutableListOf<Long>()
        var framesWithoutSample = 0
        var beforeFirstSample = 0
        var afterLastSample = 0
        // Walks o.frames in capture order, not the sensor-sorted copy.
        for ((i, f) in o.frames.withIndex()) {
            if (i > 0) {
                val prev = o.frames[i - 1]
                // Numbers 7 then 10 add 2 to numbersSkipped; only consecutive numbers yield an
                // interval.
                val gap = f.frameNumber - prev.frameNumber
                if (gap != 1L) {
                    numbersSkipped += gap - 1
                    anomaly("frame_numbers_skipped", "after" to prev.frameNumber, "next" to f.frameNumber)
                } else {
                    // Integer division truncates toward zero, unlike floorUs.
                    val interval = (f.sensorNs - prev.sensorNs) / 1_000
                    intervals.add(interval)
                    // A tag change between neighbours marks a replace point.
                    if (f.tag != prev.tag) intervalsAtReplace.add(interval) else intervalsElsewhere.add(interval)
                    if (interval <= 0) anomaly("frame_time_not_increasing", "frame" to f.frameNumber, "sensorNs" to f.sensorNs, "previousNs" to prev.sensorNs)
                }
            }
            if (f.tag == null) untagged++
            f.failed?.let { captureFailed++; anomaly("capture_failed", "frame" to f.frameNumber, "reason" to it) }
            if (f.encoderBufferLost) { encoderLost++; anomaly("encoder_buffer_lost", "frame" to f.frameNumber) }
            // Compares the result timestamp with the started one when a result time exists.
            f.resultSensorNs?.let { rs ->
                if (rs != f.sensorNs) { timestampDiffers++; anomaly("result_timestamp_differs", "frame" to f.frameNumber, "startedNs" to f.sensorNs, "resultNs" to rs) }
            }
            // Only frames with a readout time add to readoutLead.
            f.readoutNs?.let { readoutLead.add(it - f.sensorNs) }

            // A frame matched by no sample.
            if (f.frameNumber !in claims) {
                // Between the first and the last sampled frame an unclaimed
                // frame is an anomaly; before or behind that range it is only
                // counted.
                framesWithoutSample++
                val firstM = firstMatched
                val lastM = lastMatched
                when {
                    // A null firstMatched means no sample matched, so every unclaimed frame counts
                    // as before the first.
                    firstM == null || f.frameNumber < firstM -> beforeFirstSample++
                    f.frameNumber > lastM!! -> afterLastSample++
                    else -> anomaly(
                        "frame_without_sample", "frame" to f.frameNumber, "sensorNs" to f.sensorNs,
                        "failed" to f.failed, "bufferLost" to f.encoderBufferLost,
                    )
                }
            }
        }

        // Request bracket: the first frame carrying a tag.
        val firstFrameOfTag = LinkedHashMap<Long, FrameObs>()
        // firstFrameOfTag keeps the first frame per tag in capture order; frames without a tag are
        // skipped.
        val frameCountByTag = HashMap<Long, Int>()
        for (f in o.frames) {
            val t = f.tag ?: continue
            firstFrameOfTag.putIfAbsent(t, f)
            frameCountByTag[t] = (frameCountByTag[t] ?: 0) + 1
        }
        val lead = mutableListOf<Long>()
        val callbackLag = mutableListOf<Long>()
        var frameBeforeItsRequest = 0
        val tagRows = o.tags.map { t ->
            val first = firstFrameOfTag[t.tag]
            // The lead needs realtime; the callback lag is computed whenever the tag was seen.
            val leadNs = if (first != null && realtime) first.sensorNs - t.lowerNs else null
            val lagNs = first?.let { it.startedAtNs - t.lowerNs }
            leadNs?.let {
                lead.add(it)
                if (it < 0) {
                    frameBeforeItsRequest++
                    anomaly("frame_before_its_request", "tag" to t.tag, "frame" to first!!.frameNumber, "earlyNs" to -it)
                }
            }
            lagNs?.let(callbackLag::add)
            linkedMapOf<String, Any?>(
                "tag" to t.tag,
                "lowerNs" to t.lowerNs,
                "submittedNs" to t.submittedNs,
                "sequenceId" to t.sequenceId,
                "frames" to (frameCountByTag[t.tag] ?: 0),
                "firstFrame" to first?.frameNumber,
                "firstSensorNs" to first?.sensorNs,
                "leadNs" to leadNs,
                "callbackLagNs" to lagNs,
            )
        }

        // Classifies whether the first sample's matched frame carries a probe tag issued before
        // it.
        val firstSample = o.samples.firstOrNull()
        val nearestFirst = firstSample?.let { matched[it.index] }
        val tagOfFirstSample = nearestFirst?.tag?.let(tagsByNumber::get)
        val firstSampleProbed = when {
            firstSample == null || nearestFirst == null -> "unknown"
            tagOfFirstSample == null -> "no"
            // With realtime, a lower time at or after the frame's sensor time means the probe came
            // too late for that frame.
            realtime && tagOfFirstSample.lowerNs >= nearestFirst.sensorNs -> "no"
            // Without realtime only the order against the output time is known.
            tagOfFirstSample.lowerNs < firstSample.outputNs -> if (realtime) "yes" else "yes_by_order_only"
            else -> "no"
        }

        // anomalies holds 0 to keep its key position and is overwritten at the end; deltaHist
        // lists the top 8 entries as delta:count.
        val summary = LinkedHashMap<String, Any?>()
        summary += listOf(
            "samples" to o.samples.size,
            "frames" to o.frames.size,
            "matched" to (o.samples.size - unmatched),
            "unmatched" to unmatched,
            "exactOne" to exactOne,
            "exactNone" to exactNone,
            "exactMulti" to exactMulti,
            "shiftUs" to shiftEstimate?.shiftUs,
            "shiftExplained" to shiftEstimate?.explained,
            "shiftScored" to shiftEstimate?.scored,
            "runnerUpShiftUs" to shiftEstimate?.runnerUpShiftUs,
            "runnerUpExplained" to shiftEstimate?.runnerUpExplained,
            "deltaConstant" to (histogram.size == 1),
            "deltaMinUs" to deltaValues.minOrNull(),
            "deltaMaxUs" to deltaValues.maxOrNull(),
            "deltaHist" to histogram.take(8).joinToString(",") { "${it.key}:${it.value}" },
            "deltaValues" to histogram.size,
            "remAboveHalf" to remAboveHalf,
            "truncation" to truncation,
            "matchWindowUs" to matchWindow,
            "framesWithoutSample" to framesWithoutSample,
            "beforeFirstSample" to beforeFirstSample,
            "afterLastSample" to afterLastSample,
            "framesClaimedTwice" to claims.values.count { it > 1 },
            "anomalies" to 0,
        )

        val timing = LinkedHashMap<String, Any?>()
        timing += listOf(
            "realtime" to realtime,
            "sensorBase" to sensorBase,
            "startedAfterSample" to startedAfterSample,
            "resultAfterSample" to resultAfterSample,
            "resultMissing" to resultMissing,
        )
        // Each list goes to Dist with its key prefix and the resulting fields are appended in this
        // order.
        timing += Dist(startedLead).fields("startedLeadNs")
        timing += Dist(resultLead).fields("resultLeadNs")
        timing += Dist(outputDelays).fields("outputDelayNs")
        timing += Dist(brackets).fields("bracketNs")
        timing += Dist(wValues).fields("wUs")

        val rowsBlock = LinkedHashMap<String, Any?>()
        rowsBlock += listOf(
            "frames" to o.frames.size,
            "firstFrame" to o.frames.firstOrNull()?.frameNumber,
            "lastFrame" to o.frames.lastOrNull()?.frameNumber,
            "numbersSkipped" to numbersSkipped,
            "captureFailed" to captureFailed,
            "encoderBufferLost" to encoderLost,
            "resultTimestampDiffers" to timestampDiffers,
            "untagged" to untagged,
            "orphanResults" to o.orphanResults,
            "foreignCallbacks" to o.foreignCallbacks,
            "overflow" to o.overflow,
        )
        rowsBlock += Dist(intervals).fields("intervalUs")
        rowsBlock += Dist(intervalsAtReplace).fields("intervalAtReplaceUs")
        rowsBlock += Dist(intervalsElsewhere).fields("intervalElsewhereUs")
        // Only non-null values enter, so frames lacking a field are left out of its counts.
        rowsBlock += stability("exposureNs", o.frames.mapNotNull { it.exposureNs })
        rowsBlock += stability("sensitivity", o.frames.mapNotNull { it.sensitivity })
        rowsBlock += stability("frameDurationNs", o.frames.mapNotNull { it.frameDurationNs })
        rowsBlock += stability("skewNs", o.frames.mapNotNull { it.skewNs })
        rowsBlock += Dist(readoutLead).fields("readoutMinusStartNs")

        val probesBlock = LinkedHashMap<String, Any?>()
        // seen counts tags on frames that are also among the issued probes.
        probesBlock += listOf(
            "issued" to o.tags.size,
            "seen" to firstFrameOfTag.keys.count(tagsByNumber::containsKey),
            // Probes whose tag appears on no frame.
            "neverSeen" to o.tags.count { !firstFrameOfTag.containsKey(it.tag) },
            "frameBeforeItsRequest" to frameBeforeItsRequest,
            "firstSampleProbed" to firstSampleProbed,
            // First timestamps of tags, frames and samples, each in its own base.
            "firstTagLowerNs" to o.tags.firstOrNull()?.lowerNs,
            "firstFrameSensorNs" to o.frames.firstOrNull()?.sensorNs,
            "firstSampleOutputNs" to firstSample?.outputNs,
            "firstSamplePtsUs" to firstSample?.ptsUs,
            "firstSampleFrame" to nearestFirst?.frameNumber,
        )
        probesBlock += Dist(lead).fields("leadNs")
        probesBlock += Dist(callbackLag).fields("callbackLagNs")

        // Set last because checks keep adding anomalies until this point.
        summary["anomalies"] = anomalies.size
        return LegAnalysis(summary, timing, rowsBlock, probesBlock, perSample, tagRows, anomalies)
    }
}
