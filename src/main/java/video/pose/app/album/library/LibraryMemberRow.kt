package video.pose.app.album.library

/**
 * One folder membership edge within a scope.
 */
data class LibraryMemberRow(
    val scope: String,
    val folderId: String,
    val ref: String,
)
