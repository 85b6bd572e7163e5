package video.pose.core.media

/** The appender's ledger facts for one stream, and the evidence class they
 *  classify to. */
data class StreamTimingFacts(
    val streamId: String,
    val writing: Boolean,
    /** The writer-veto reason, if any. */
    val invalid: StreamTimingInvalid?,
    /** Counted carrier parts (any makes the stream invalid). */
    val carrierParts: Int,
    /** Elapsed millis of the finalise marker, if any. */
    val finalisedElapsedMs: Long?,
) {
    val evidence: StreamTimingEvidence
        get() = when {
            // Order sets precedence: a veto beats a finalise marker, and a marker beats the
            // writing flag, so a writing stream with a marker is FINALISED.
            invalid != null || carrierParts > 0 -> StreamTimingEvidence.INVALID
            finalisedElapsedMs != null -> StreamTimingEvidence.FINALISED
            writing -> StreamTimingEvidence.OPEN
            else -> StreamTimingEvidence.UNFINALISED
        }
}
