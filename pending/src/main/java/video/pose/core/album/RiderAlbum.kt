package video.pose.core.album

/** A rider's album: the run items and the dropped entries. */
public data class RiderAlbum(
    val items: List<RiderRunItem>,
    val dropped: List<AlbumDrop>,
)
