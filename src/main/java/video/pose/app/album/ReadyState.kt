package video.pose.app.album

/** Each [ReadyState] entry carries a stable lowercase [key]. */
enum class ReadyState(val key: String) {
    LOADING("loading"),
    READY("ready"),
    BUFFERING("buffering"),
    BLOCKED("blocked"),
    ERROR("error"),
    OFFLINE("offline"),
    UNAVAILABLE("unavailable");

    companion object {
        /**
         * Exact, case-sensitive match on key; any unmatched text returns null.
         */
        fun ofKey(text: String): ReadyState? = entries.firstOrNull { it.key == text }
    }
}
