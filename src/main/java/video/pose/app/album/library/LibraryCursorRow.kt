package video.pose.app.album.library

/** The pull cursor stored for one scope. */
data class LibraryCursorRow(
    val scope: String,
    val upTo: Long,
    val pulledAtMs: Long,
)
