/*
 * Records how far a part's timing can be trusted: a provenance tag, a policy version, an optional
 * error bound in microseconds and an optional refusal reason. The init block rejects any mix of
 * fields that the provenance does not allow, so every instance has a consistent shape. The factory
 * functions build the allowed shapes. fromStored turns loosely typed stored columns into a value
 * without throwing, by downgrading each bad shape to UNTRUSTED. effective lowers a stored verified
 * verdict when its stream carries a veto.
 */
package video.pose.core.media

data class PartTiming(
    val provenance: TimingProvenance,
    val policyVersion: Int,
    val errorBoundUs: Long?,
    val reason: TimingUntrustedReason?,
) {
    init {
        when (provenance) {
            TimingProvenance.VERIFIED_REALTIME -> {
                // A bound of zero is accepted; only a null or negative bound fails.
                require(errorBoundUs != null && errorBoundUs >= 0L) {
                    "a verified part needs a bound, got $errorBoundUs"
                }
                require(reason == null) { "a verified part has no refusal reason" }
                require(TimingPolicy.isSupported(policyVersion)) {
                    "a verified part names a supported policy, got $policyVersion"
                }
            }
            TimingProvenance.UNTRUSTED -> {
                require(errorBoundUs == null) { "an untrusted part has no bound" }
                require(reason != null) { "an untrusted part says why" }
            }
            TimingProvenance.UNVERIFIED_LEGACY -> {
                require(errorBoundUs == null && reason == null) {
                    "a legacy part has no evidence"
                }
                // Legacy parts are pinned to policy 0, which is why LEGACY uses 0 and fromStored
                // treats any other version as contradictory.
                require(policyVersion == 0) {
                    "a legacy part was recorded under no policy"
                }
            }
            TimingProvenance.TRACK_NOT_ASSURED, TimingProvenance.NOT_APPLICABLE -> {
                require(errorBoundUs == null && reason == null) {
                    "$provenance carries no evidence"
                }
            }
        }
    }

    /**
     * True only for parts downgraded by a stream veto, the shape that effective returns.
     */
    val retractsStream: Boolean
        get() = provenance == TimingProvenance.UNTRUSTED &&
            reason == TimingUntrustedReason.ASSURANCE_RETRACTED

    companion object {
        val LEGACY = PartTiming(TimingProvenance.UNVERIFIED_LEGACY, 0, null, null)

        val TRACK_NOT_ASSURED =
            PartTiming(TimingProvenance.TRACK_NOT_ASSURED, 1, null, null)

        val NOT_APPLICABLE =
            PartTiming(TimingProvenance.NOT_APPLICABLE, 1, null, null)

        fun trackNotAssured(policyVersion: Int): PartTiming {
            return PartTiming(TimingProvenance.TRACK_NOT_ASSURED, policyVersion, null, null)
        }

        fun notApplicable(policyVersion: Int): PartTiming {
            return PartTiming(TimingProvenance.NOT_APPLICABLE, policyVersion, null, null)
        }

        /**
         * Only VERIFIED_REALTIME is downgraded, and it keeps its policy version:
         * effective(verified(500, 1), a vetoed stream) gives untrusted(ASSURANCE_RETRACTED, 1).
         * Every other provenance comes back unchanged.
         */
        fun effective(stored: PartTiming, stream: StreamTimingEvidence): PartTiming {
            return if (stored.provenance == TimingProvenance.VERIFIED_REALTIME && stream.vetoed) {
                untrusted(TimingUntrustedReason.ASSURANCE_RETRACTED, stored.policyVersion)
            } else {
                stored
            }
        }

        fun verified(
            errorBoundUs: Long,
            policyVersion: Int = 1,
        ): PartTiming {
            return PartTiming(TimingProvenance.VERIFIED_REALTIME, policyVersion, errorBoundUs, null)
        }

        fun untrusted(
            reason: TimingUntrustedReason,
            policyVersion: Int = 1,
        ): PartTiming {
            return PartTiming(TimingProvenance.UNTRUSTED, policyVersion, null, reason)
        }

        fun fromStored(
            provenance: String?,
            policyVersion: Int?,
            errorBoundUs: Long?,
            reason: String?,
        ): PartTiming {
            // A row with no provenance reads as legacy whatever its other columns hold.
            if (provenance == null) return LEGACY
            // A missing version reads as 0 and then goes through the same checks as a stored one.
            val policy = policyVersion ?: 0
            // Every malformed shape degrades to UNTRUSTED.
            return when (TimingProvenance.fromWire(provenance)) {
                TimingProvenance.VERIFIED_REALTIME -> when {
                    // The branches are tried in order, so an unsupported policy is reported even
                    // when the bound is also missing.
                    !TimingPolicy.isSupported(policy) ->
                        untrusted(TimingUntrustedReason.POLICY_UNSUPPORTED, policy)
                    errorBoundUs == null || errorBoundUs < 0L || reason != null ->
                        untrusted(TimingUntrustedReason.EVIDENCE_CONTRADICTORY, policy)
                    else -> verified(errorBoundUs, policy)
                }
                TimingProvenance.TRACK_NOT_ASSURED, TimingProvenance.NOT_APPLICABLE -> when {
                    errorBoundUs != null || reason != null ->
                        untrusted(TimingUntrustedReason.EVIDENCE_CONTRADICTORY, policy)
                    else -> PartTiming(TimingProvenance.fromWire(provenance), policy, null, null)
                }
                TimingProvenance.UNTRUSTED ->
                    untrusted(TimingUntrustedReason.fromWire(reason) ?: TimingUntrustedReason.EVIDENCE_CONTRADICTORY, policy)
                TimingProvenance.UNVERIFIED_LEGACY -> when {
                    // For example, a legacy row stored with policy 1 comes back as
                    // untrusted(EVIDENCE_CONTRADICTORY, 1).
                    errorBoundUs != null || reason != null || policy != 0 ->
                        untrusted(TimingUntrustedReason.EVIDENCE_CONTRADICTORY, policy)
                    else -> LEGACY
                }
            }
        }
    }
}
