package video.pose.core.media

/**
 * Whether a set of parts' timing may be believed, decided from their [TimingProvenance].
 */
public sealed interface TimingDecision {

    /** The timing may be shown; [errorBoundUs] is the worst error bound among the sampled parts. */
    public data class Trusted(val errorBoundUs: Long) : TimingDecision

    /** At least one part carries a refusing provenance. */
    public data class Refused(val provenance: TimingProvenance) : TimingDecision

    /**
     * No part was sampled, or a sampled part has no timing row yet.
     */
    public data object Pending : TimingDecision

    /**
     * [TIMING_UNTRUSTED] when [Refused], `null` for [Trusted] and for [Pending].
     */
    public open val terminalReason: String?
        get() = if (this is Refused) TIMING_UNTRUSTED else null

    public companion object {
        public const val TIMING_UNTRUSTED: String = "timing_untrusted"

        /**
         * Refuses on the first refusing provenance found, in this order; otherwise trusts the parts
         * whose provenance is not `NOT_APPLICABLE` if all of them are present.
         */
        public fun of(parts: Collection<PartTiming?>): TimingDecision {
            // The order decides which provenance is reported when several appear: UNTRUSTED
            // outranks UNVERIFIED_LEGACY, which outranks TRACK_NOT_ASSURED.
            for (refusing in listOf(
                TimingProvenance.UNTRUSTED,
                TimingProvenance.UNVERIFIED_LEGACY,
                TimingProvenance.TRACK_NOT_ASSURED,
            )) {
                if (parts.any { it?.provenance == refusing }) return Refused(refusing)
            }

            // A null part passes this filter, so a missing row keeps the result Pending; if every
            // part is NOT_APPLICABLE, the list is empty and the result is Pending.
            val trusted = parts.filter { it?.provenance != TimingProvenance.NOT_APPLICABLE }
            return if (trusted.isNotEmpty() && trusted.none { it == null }) {
                // Every remaining part must carry an error bound, since a null one throws here.
                Trusted(trusted.maxOf { it!!.errorBoundUs!! })
            } else {
                Pending
            }
        }
    }
}
