package video.pose.core.media

/**
 * Folds per-sample [SampleTiming] into one part verdict.
 *
 * The error bound is the maximum over every sample, so a part is only as good
 * as its worst frame. A single untrusted sample makes the whole part untrusted,
 * and the earliest [TimingUntrustedReason] wins.
 */
class PartTimingAccumulator(private val policyVersion: Int = 1) {
    /**
     * Starting at 0 keeps the sealed bound non-negative, as a verified part requires, even if
     * every sample reports a negative bound.
     */
    private var maxBoundUs = 0L
    private var refused: TimingUntrustedReason? = null
    private var retracted = false
    private var samples = 0L

    val sampleCount: Long get() = samples

    fun retract() {
        retracted = true
    }

    fun add(timing: SampleTiming) {
        samples++
        when (timing) {
            is SampleTiming.Bounded -> if (timing.errorBoundUs > maxBoundUs) maxBoundUs = timing.errorBoundUs
            is SampleTiming.Untrusted -> if (refused == null) refused = timing.reason
        }
    }

    fun add(recordedUs: Long, bracket: CaptureBracket?, quantizationUs: Long = 0L) {
        add(
            if (bracket == null) {
                SampleTiming.Untrusted(TimingUntrustedReason.BRACKET_MISSING)
            } else {
                SampleTiming.Bounded(bracket.errorBoundUs(recordedUs, quantizationUs))
            },
        )
    }

    /**
     * Branch order matters. A retraction outranks any sample refusal, and an empty part is refused
     * rather than verified with a zero bound. The policy is checked last, so verified() never
     * throws.
     */
    fun seal(): PartTiming = when {
        retracted -> PartTiming.untrusted(TimingUntrustedReason.ASSURANCE_RETRACTED, policyVersion)
        refused != null -> PartTiming.untrusted(refused!!, policyVersion)
        samples == 0L -> PartTiming.untrusted(TimingUntrustedReason.BRACKET_MISSING, policyVersion)
        !TimingPolicy.isSupported(policyVersion) -> PartTiming.untrusted(TimingUntrustedReason.POLICY_UNSUPPORTED, policyVersion)
        else -> PartTiming.verified(maxBoundUs, policyVersion)
    }
}
