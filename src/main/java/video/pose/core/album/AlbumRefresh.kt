package video.pose.core.album

/** What one refresh found. */
sealed interface AlbumRefresh {
    /**
     * Sealed, so an exhaustive when over a refresh result must handle each case.
     */
    data object Applied : AlbumRefresh

    data object NoIdentity : AlbumRefresh

    data object IdentityChanged : AlbumRefresh

    data object Superseded : AlbumRefresh

    data object Unreachable : AlbumRefresh

    /** Not ready yet, carrying the remaining wait when one is known. */
    data class NotReady(val retryAfterMs: Long?) : AlbumRefresh

    data object StorageFailed : AlbumRefresh

    data object Interrupted : AlbumRefresh
}
