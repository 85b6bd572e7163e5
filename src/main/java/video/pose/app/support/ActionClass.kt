package video.pose.app.support

/** The action class, with its wire value. */
enum class ActionClass(val wire: String) {
    DIRECT("direct"),

    CONFIRM("confirm");

    companion object {
        /**
         * Null or unrecognised wire values yield null; matching is exact and case-sensitive.
         */
        fun of(wire: String?): ActionClass? = entries.find { it.wire == wire }
    }
}
