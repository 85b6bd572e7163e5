package video.pose.core.cloud

import video.pose.core.media.PartTiming
import video.pose.core.media.TimingProvenance
import video.pose.core.media.TimingUntrustedReason

/** Stored timing evidence of an asset; created only through [ofStored]. */
class OriginalTiming private constructor(val evidence: PartTiming) {

    /**
     * Equality and hash follow evidence alone, so wrappers of equal evidence match as keys.
     */
    override fun equals(other: Any?): Boolean = other is OriginalTiming && other.evidence == evidence
    override fun hashCode(): Int = evidence.hashCode()
    override fun toString(): String = "OriginalTiming($evidence)"

    companion object {
        /** The version of the timing format. */
        const val VERSION = "pose-asset-timing-v1"

        /** True when the timing is an effective reading whose evidence isn't finalised. */
        fun effectiveOnly(stored: PartTiming): Boolean =
            stored.reason == TimingUntrustedReason.EVIDENCE_UNFINALISED

        /**
         * Wraps stored evidence; returns null for [TimingProvenance.UNVERIFIED_LEGACY] and rejects
         * effective-only readings.
         */
        fun ofStored(stored: PartTiming): OriginalTiming? {
            // Checked first, so effective-only evidence throws even when its provenance is
            // UNVERIFIED_LEGACY.
            require(!effectiveOnly(stored)) {
                "evidence_unfinalised is an effective reading, not an asset's stored evidence"
            }
            // Legacy evidence yields null, so callers get no wrapper for it.
            return if (stored.provenance != TimingProvenance.UNVERIFIED_LEGACY) OriginalTiming(stored)
                else null
        }
    }
}
