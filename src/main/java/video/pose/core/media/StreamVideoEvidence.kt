package video.pose.core.media

/**
 * A stream's evidence, derived purely from its parts.
 *
 * [NONE] is the evidence of a stream with no parts.
 */
public data class StreamVideoEvidence(
    val parts: Long,
    /** Zero exactly when there are no parts. */
    val lastPartSeq: Long,
    /** `null` for a stream with no parts. */
    val provenance: TimingProvenance?,
    /**
     * The worst per-part bound. Present exactly when the provenance is `VERIFIED_REALTIME`.
     */
    val maxErrorBoundUs: Long?,
) {
    init {
        require(parts >= 0L && (parts == 0L) == (provenance == null)) { "evidence of $parts parts" }
        require(lastPartSeq >= parts && (parts == 0L) == (lastPartSeq == 0L)) {
            "$parts parts cannot end at sequence $lastPartSeq"
        }
        require(maxErrorBoundUs == null || maxErrorBoundUs >= 0L) { "a bound is not negative" }
        require((provenance == TimingProvenance.VERIFIED_REALTIME) == (maxErrorBoundUs != null)) {
            "a bound exactly when every part is verified"
        }
    }

    public companion object {
        public val NONE: StreamVideoEvidence =
            StreamVideoEvidence(parts = 0, lastPartSeq = 0L, provenance = null, maxErrorBoundUs = null)

        /** Keyed by 1-based part sequence. */
        public fun of(stored: Map<Long, PartTiming>): StreamVideoEvidence {
            // Returns before the key check, and before TimingDecision.of, whose Pending would give
            // UNTRUSTED for zero parts, which init rejects.
            if (stored.isEmpty()) return NONE
            // A key of 0 or below fails here with a clear message rather than in init.
            require(stored.keys.all { it >= 1 }) { "part sequences are 1-based" }
            val count = stored.size.toLong()
            // The highest key, not the count, so gaps survive: keys 1, 2 and 5 give 3 parts ending
            // at sequence 5.
            val last = stored.keys.max()
            return when (val decision = TimingDecision.of(stored.values)) {
                is TimingDecision.Trusted ->
                    StreamVideoEvidence(count, last, TimingProvenance.VERIFIED_REALTIME, decision.errorBoundUs)
                is TimingDecision.Refused ->
                    StreamVideoEvidence(count, last, decision.provenance, null)
                // Parts without timing rows, or only NOT_APPLICABLE parts, count as UNTRUSTED with
                // no bound, never as verified.
                TimingDecision.Pending ->
                    StreamVideoEvidence(count, last, TimingProvenance.UNTRUSTED, null)
            }
        }

        /** An arrival-ordered list is a part-sequence keyed map whose keys are the index. */
        public fun ofContiguous(stored: List<PartTiming>): StreamVideoEvidence =
            of(stored.withIndex().associate { (i, timing) -> (i + 1).toLong() to timing })
    }
}
