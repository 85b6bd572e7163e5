package video.pose.app.album

/**
 * The phase the session is in, keyed by its wire name.
 */
enum class SyncPhase(val key: String) {
    IDLE("idle"),
    PAUSED("paused"),
    PREPARING("preparing"),
    /** Playback is scheduled to start at the session's start time. */
    SCHEDULED("scheduled");

    companion object {
        /**
         * Unknown or differently cased wire names give null, not an exception.
         */
        fun ofKey(text: String): SyncPhase? = entries.firstOrNull { it.key == text }
    }
}
