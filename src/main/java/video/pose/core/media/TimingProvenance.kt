package video.pose.core.media

/**
 * Whether a part's times are trustworthy, and if not, why not. Declared
 * once per part; a retraction is a downgrade applied at the next part
 * boundary, never a recomputation of published content.
 */
enum class TimingProvenance(val wire: String) {
    /**
     * The only value that vouches for a part's times; fromWire yields it only for its exact token,
     * never for a null or unknown one.
     */
    VERIFIED_REALTIME("verified_realtime"),

    /** Some samples in this part lack (or carry a contradictory) proof. */
    UNTRUSTED("untrusted"),

    /** Given to a part that carries no provenance at all; never assumed verified. */
    UNVERIFIED_LEGACY("unverified_legacy"),

    /** Timing was never assured for this track, so no proof was asked for. */
    TRACK_NOT_ASSURED("track_not_assured"),

    NOT_APPLICABLE("not_applicable");

    companion object {
        /** A missing token means a legacy part; an unknown token is untrusted. */
        fun fromWire(wire: String?): TimingProvenance =
            if (wire == null) UNVERIFIED_LEGACY
            else entries.firstOrNull { it.wire == wire } ?: UNTRUSTED
    }
}
