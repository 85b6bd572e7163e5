package video.pose.app.album.threads

/** Why an item was appended. */
enum class ItemOrigin(val wire: String) {
    LIVE("live"),

    BACKFILL("backfill");

    companion object {
        /**
         * Null, unknown or differently cased strings give null, never a default.
         */
        fun of(w: String?): ItemOrigin? = entries.firstOrNull { it.wire == w }
    }
}
