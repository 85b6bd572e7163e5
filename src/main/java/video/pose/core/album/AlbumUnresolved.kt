package video.pose.core.album

/**
 * The Unresolved reading: the items loaded so far, the window they were read
 * with, whether more remain and the window to read next, and whether a newer
 * load restarted it.
 */
data class AlbumUnresolved(
    val items: List<RiderRunItem> = emptyList(),
    val window: AlbumWindow = AlbumWindow(
        limit = 20, query = AlbumRunQuery.Unresolved,
    ),
    val more: Boolean = false,
    val next: AlbumWindow? = null,
    val restarted: Boolean = false,
)
