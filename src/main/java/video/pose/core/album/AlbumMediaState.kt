package video.pose.core.album

/** A wire value that matches no other entry reads [UNSUPPORTED] through [ofWire]. */
enum class AlbumMediaState {
    PENDING,
    COMPLETE,
    TRUNCATED,
    UNAVAILABLE,
    UNSUPPORTED,
    ;

    companion object {
        /**
         * Matches lowercase names only, so "Complete" and "unsupported" both read UNSUPPORTED.
         */
        fun ofWire(text: String): AlbumMediaState =
            entries.firstOrNull { it != UNSUPPORTED && it.name.lowercase() == text } ?: UNSUPPORTED
    }
}
