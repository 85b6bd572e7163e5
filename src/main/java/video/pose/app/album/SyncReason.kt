package video.pose.app.album

/**
 * Why a sync command was issued, keyed by its wire name.
 */
enum class SyncReason(val key: String) {
    PRESENT("present"),
    PLAY("play"),
    SEEK("seek"),
    SPEED("speed"),
    REBUFFER("rebuffer");

    companion object {
        /**
         * Unknown or differently cased wire names give null, not an exception.
         */
        fun ofKey(text: String): SyncReason? = entries.firstOrNull { it.key == text }
    }
}
