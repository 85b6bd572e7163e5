package video.pose.core.media

/**
 * The fixed set of reasons a sample's timing is untrusted.
 * Carried on the wire as the lowercase token; parsing yields null for unknown tokens.
 */
enum class TimingUntrustedReason(val wire: String) {
    SOURCE_NOT_REALTIME("source_not_realtime"),
    FRAME_UNIDENTIFIED("frame_unidentified"),
    BRACKET_MISSING("bracket_missing"),
    EVIDENCE_CONTRADICTORY("evidence_contradictory"),
    CLOCK_DISCONTINUITY("clock_discontinuity"),
    TRACK_UNBOUNDED("track_unbounded"),
    NOT_PER_FRAME_CONTROL("not_per_frame_control"),
    SERVICE_OFFSET_UNENCLOSED("service_offset_unenclosed"),
    FRAME_AMBIGUOUS("frame_ambiguous"),
    PROBE_MISSING("probe_missing"),
    POLICY_UNSUPPORTED("policy_unsupported"),
    ASSURANCE_RETRACTED("assurance_retracted"),
    EVIDENCE_UNFINALISED("evidence_unfinalised");

    companion object {
        /**
         * A null token matches no entry, so absent and unrecognised tokens both yield null and
         * cannot be told apart. Matching is exact, including case.
         */
        fun fromWire(wire: String?): TimingUntrustedReason? =
            entries.firstOrNull { it.wire == wire }
    }
}
