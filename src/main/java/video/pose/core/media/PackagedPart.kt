package video.pose.core.media

/**
 * One packaged part: its [bytes] plus the ordering, dependency and timing metadata for it.
 */
class PackagedPart(
    val trackId: Int,
    val partSequence: Long,
    val segmentSequence: Long,
    val independent: Boolean,
    val dependencyStartPart: Long,
    val decodeStartTicks: Long,
    val durationTicks: Long,
    val firstSampleElapsedUs: Long,
    val lastSampleElapsedUs: Long,
    val endElapsedUs: Long,
    val sampleCount: Int,
    val bytes: ByteArray,
    /** Timing metadata of the part; untrusted when not supplied. */
    val timing: PartTiming = PartTiming.untrusted(TimingUntrustedReason.BRACKET_MISSING),
) {
    /**
     * Prints only the payload size, never the bytes, and leaves out timing and elapsed-time
     * fields.
     */
    override fun toString(): String =
        "PackagedPart(track=$trackId, part=$partSequence, segment=$segmentSequence, " +
            "independent=$independent, dependencyStart=$dependencyStartPart, decodeStart=$decodeStartTicks, " +
            "duration=$durationTicks, samples=$sampleCount, size=${bytes.size})"
}
