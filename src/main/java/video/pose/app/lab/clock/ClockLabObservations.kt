/*
 * Collects one run's camera frame, encoder sample and tag observations behind a single lock,
 * storing frames by frame number. Readout, completion, failure and buffer-loss reports update only
 * frames that have already started. Snapshot copies everything, with frames sorted by number,
 * together with the orphan, foreign and overflow counters.
 */
package video.pose.app.lab.clock

/** Thread-safe collector of per-frame, sample and tag observations for one run. */
class ClockLabObservations(private val maxFrames: Int = MAX_FRAMES) {
    /**
     * Its size is what the maxFrames cap is checked against, and snapshot sorts the values by
     * frame number rather than relying on insertion order.
     */
    private val frames = LinkedHashMap<Long, FrameObs>()
    private val samples = mutableListOf<SampleObs>()
    private val tags = mutableListOf<TagObs>()
    private var foreign = 0
    private var overflow = 0
    private var orphanResults = 0

    @Synchronized fun tag(tag: Long, lowerNs: Long, submittedNs: Long, sequenceId: Int?) {
        tags += TagObs(tag, lowerNs, submittedNs, sequenceId)
    }

    /** Past [maxFrames] starts only count as overflow; a repeated frame number keeps
     *  its first start and counts as foreign. */
    @Synchronized fun started(frameNumber: Long, sensorNs: Long, atNs: Long, tag: Long?) {
        // Once the cap is reached, even a repeated frame number counts as overflow rather than
        // foreign.
        if (frames.size >= maxFrames) { overflow++; return }
        if (frames.putIfAbsent(frameNumber, FrameObs(frameNumber, sensorNs, atNs, tag)) != null) foreign++
    }

    @Synchronized fun readout(frameNumber: Long, readoutNs: Long) {
        // A readout for a frame that never started is dropped without being counted, unlike a
        // completion, which counts as an orphan.
        frames[frameNumber]?.readoutNs = readoutNs
    }

    /** A result for a frame that never started is counted as an orphan. */
    @Synchronized fun completed(
        frameNumber: Long, atNs: Long, sensorNs: Long?, exposureNs: Long?,
        sensitivity: Long?, frameDurationNs: Long?, skewNs: Long?,
    ) {
        val f = frames[frameNumber] ?: run { orphanResults++; return }
        f.resultAtNs = atNs
        f.resultSensorNs = sensorNs
        f.exposureNs = exposureNs
        f.sensitivity = sensitivity
        f.frameDurationNs = frameDurationNs
        f.skewNs = skewNs
    }

    @Synchronized fun failed(frameNumber: Long, reason: String) {
        frames[frameNumber]?.failed = reason
    }

    @Synchronized fun encoderBufferLost(frameNumber: Long) {
        frames[frameNumber]?.encoderBufferLost = true
    }

    @Synchronized fun foreign() { foreign++ }

    @Synchronized fun sample(ptsUs: Long, outputNs: Long, sync: Boolean, bytes: Int) {
        // The index is the list size before adding, so samples are numbered 0, 1, 2 in arrival
        // order.
        samples += SampleObs(samples.size, ptsUs, outputNs, sync, bytes)
    }

    @Synchronized fun sampleCount() = samples.size
    @Synchronized fun frameCount() = frames.size

    @Synchronized internal fun snapshot(): Observed = Observed(
        frames = frames.values.sortedBy { it.frameNumber },
        samples = samples.toList(),
        tags = tags.toList(),
        orphanResults = orphanResults,
        foreignCallbacks = foreign,
        overflow = overflow,
    )

    companion object {
        const val MAX_FRAMES = 12000
    }
}
