/*
 * Holds counts and timing bounds from one association pass, and derives its provenance from them.
 */
package video.pose.core.media

data class AssociationSummary(
    val frames: Long,
    val samples: Long,
    val matched: Long,
    val missed: Long,
    val ambiguous: Long,
    val unbounded: Long,
    val feasibleOffsetNs: LongRange?,
    val priorWidthNs: Long?,
    val maxBoundUs: Long?,
    val maxMeasuredBoundUs: Long?,
    val firstReason: TimingUntrustedReason?,
) {
    /**
     * VERIFIED_REALTIME needs at least one sample and no first reason; for example, samples=0
     * gives UNTRUSTED even without a reason.
     */
    val provenance: TimingProvenance
        get() = if (samples > 0 && firstReason == null) {
            TimingProvenance.VERIFIED_REALTIME
        } else {
            TimingProvenance.UNTRUSTED
        }
}
