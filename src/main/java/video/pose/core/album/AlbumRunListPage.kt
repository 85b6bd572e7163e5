package video.pose.core.album

/** A page of server run rows with its continuation. */
data class AlbumRunListPage(
    val snapshot: Long,
    val next: String?,
    val items: List<ServerRun>,
)
