package video.pose.app.ui.album

/** Почему источник не смонтировался. */
enum class CompareUnusableReason {
    /**
     * These are plain constants with no payload, so any detail must be carried elsewhere.
     */
    DEMO_UNAVAILABLE, ARCHIVE_UNREADABLE, NO_TIMING,
    TOO_OLD,
}
