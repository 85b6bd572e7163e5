package video.pose.app.album

enum class WatchContentStatus(val key: String) {
    /** Nobody has chosen a timeline yet. */
    EMPTY("empty"),

    /** A playable anchor exists (or is known). */
    AVAILABLE("available"),

    /** The chosen timeline cannot be played. */
    UNAVAILABLE("unavailable");

    companion object {
        /**
         * Unknown or differently cased keys yield null rather than throwing.
         */
        fun ofKey(text: String): WatchContentStatus? = entries.firstOrNull { it.key == text }
    }
}
