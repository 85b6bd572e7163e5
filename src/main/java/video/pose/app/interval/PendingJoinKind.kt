package video.pose.app.interval

/**
 * The kinds of pending join, each with the string it is stored under.
 */
enum class PendingJoinKind(val wire: String) {
    /**
     * Wire strings are stored, so changing one makes of() return null for old values.
     */
    TOKEN("token"),
    CODE("code"),
    LINK("link"),
    VIDEO("video");

    companion object {
        /** Unknown wire values yield null rather than throwing. */
        fun of(wire: String): PendingJoinKind? = entries.firstOrNull { it.wire == wire }
    }
}
