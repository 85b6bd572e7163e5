/*
 * Holds the counts, extremes and notes from one sensor-clock timing pass, and derives from them
 * whether that timing can be trusted. Provenance is VERIFIED_REALTIME only when samples exist, no
 * first reason was recorded, nothing was cancelled or cut short, and invalidation is null. Any
 * contradicted assured result sets invalidation.
 */
package video.pose.core.media

/**
 * The fields from framesEnded onward have defaults, so callers can leave them out.
 */
data class SensorClockSummary(
    val policyVersion: Int,
    val frames: Long,
    val tagsObserved: Long,
    val samples: Long,
    val bounded: Long,
    val untrusted: Map<TimingUntrustedReason, Long>,
    val expired: Long,
    val passed: Long,
    val overflowed: Long,
    val unresolvedAtEnd: Long,
    val cancelled: Long,
    val cutShort: Boolean,
    val foreignFrames: Long,
    val lateCallbacks: Long,
    val gaps: Long,
    val twins: Long,
    val lateTwins: Long,
    val prefixBounded: Long,
    val disordered: Long,
    val dropped: Long,
    val resultMismatches: Long,
    val resultMissing: Long,
    val lateResults: Long,
    val contradictedAssured: Long,
    val readouts: Long,
    val readoutsAtStart: Long,
    val readoutMinNs: Long?,
    val readoutMaxNs: Long?,
    val lateCallbackSamples: Long,
    val maxLatenessNs: Long?,
    val latenessClasses: List<Long>,
    val lateStartSamples: Long,
    val maxStartLatenessNs: Long?,
    val maxPendingSamples: Int,
    val maxPendingBytes: Long,
    val maxBoundUs: Long?,
    val firstReason: TimingUntrustedReason?,
    val failures: List<String>,
    val framesEnded: Boolean = false,
    val closureConfirmed: Boolean = false,
    val droppedByKind: Map<String, Long> = emptyMap(),
    val droppedByRelation: Map<String, Long> = emptyMap(),
    val dropDetails: List<String> = emptyList(),
    val dropDetailsOmitted: Long = 0,
    val framesWithoutSample: Long = 0,
    val unmatchedFrameDetails: List<String> = emptyList(),
) {
    /** Verified only when samples exist and nothing cancelled, cut short or invalidated the pass. */
    val provenance: TimingProvenance
        get() = if (samples > 0 && firstReason == null && cancelled == 0L && !cutShort && invalidation == null) TimingProvenance.VERIFIED_REALTIME else TimingProvenance.UNTRUSTED

    /** Any contradicted assured result marks the evidence as contradictory. */
    val invalidation: TimingUntrustedReason?
        get() = if (contradictedAssured > 0) TimingUntrustedReason.EVIDENCE_CONTRADICTORY else null

    // Invalidation comes before firstReason, so contradictedAssured = 2 gives
    // EVIDENCE_CONTRADICTORY even when firstReason is set. A null reason does not mean verified:
    // samples = 0, cancelled > 0 or cutShort still give UNTRUSTED.
    val reason: TimingUntrustedReason?
        get() = invalidation ?: firstReason

    companion object {
        /**
         * Seven thresholds in nanoseconds, rising from 0 through 10, 50, 100, 250 and 500 ms to
         * one second.
         */
        val LATENESS_CLASSES_NS: List<Long> = listOf(0, 10_000_000, 50_000_000, 100_000_000, 250_000_000, 500_000_000, 1_000_000_000)
    }
}
