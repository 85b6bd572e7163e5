package video.pose.core.album

/**
 * How far a run's timing has been verified.
 */
enum class AlbumTimingStatus {
    NOT_STATED,
    PENDING,
    VERIFIED,
    PARTLY_REFUSED,
    REFUSED,
}
