package video.pose.core.album

/**
 * The album state rendered for one rider.
 *
 * [more] says more runs follow the current [window], and [next] is the following
 * window, when there is one.
 */
data class RiderAlbumSnapshot(
    val self: String? = null,
    val album: RiderAlbum = RiderAlbum(items = emptyList(), dropped = emptyList()),
    val list: AlbumListStatus = AlbumListStatus.NONE,
    val generation: Long = 0L,
    val window: AlbumWindow = AlbumWindow(),
    val more: Boolean = false,
    val next: AlbumWindow? = null,
    val fences: Map<String, CameraAccessFence> = emptyMap(),
    val unresolved: AlbumUnresolved = AlbumUnresolved(),
    val restarted: Boolean = false,
    val storage: AlbumStorage = AlbumStorage(),
)
