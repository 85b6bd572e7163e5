package video.pose.app.album

/**
 * owner and attachment are untyped and internal, so only this module reads them.
 */
class AlbumPlaybackRequest(
    val key: AlbumReadKey,
    val route: AlbumPlaybackRoute,
    internal val owner: Any,
    internal val attachment: Any,
    private val admitted: () -> Boolean,
) {
    /** False when the admission check says so or throws. */
    fun current(): Boolean = runCatching(admitted).getOrDefault(false)
}
