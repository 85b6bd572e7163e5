package video.pose.app.summary

/**
 * What one {@link ProposalChange} does. UNKNOWN for unrecognised wire kinds.
 */
enum class ChangeKind(val wire: String) {
    CHANGED("changed"),
    ADDED("added"),
    REMOVED("removed"),
    RENAMED("renamed"),
    UNKNOWN("");

    companion object {
        /**
         * This never returns null. Any unmatched wire string, including a case variant, falls back
         * to UNKNOWN.
         */
        fun of(wire: String): ChangeKind =
            entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
