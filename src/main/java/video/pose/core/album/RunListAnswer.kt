package video.pose.core.album

/** Answer to a run list request. */
sealed interface RunListAnswer {
    data object InvalidCursor : RunListAnswer
    /** The server could not be reached. */
    data object Unreachable : RunListAnswer
    /**
     * A null retryAfterMs means no retry delay was given.
     */
    data class NotReady(val retryAfterMs: Long? = null) : RunListAnswer
    data class Page(val page: AlbumRunListPage) : RunListAnswer
}
