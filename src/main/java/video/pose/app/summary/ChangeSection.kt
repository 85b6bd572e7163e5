package video.pose.app.summary

/** Sections a change may touch. */
enum class ChangeSection(val wire: String) {
    TITLE("title"),
    OVERVIEW("overview"),
    POINT("point"),
    PERSON("person"),

    /** A tool-card action rather than a structural section. */
    ACTION("action");

    companion object {
        /**
         * Unlike ChangeKind.of, this returns null for an unmatched string because there is no
         * fallback entry.
         */
        fun of(wire: String): ChangeSection? = entries.firstOrNull { it.wire == wire }
    }
}
