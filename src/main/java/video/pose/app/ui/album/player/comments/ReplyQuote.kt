package video.pose.app.ui.album.player.comments

/**
 * The quote shown above a reply row: the parent's id, its author and a display
 * snippet.
 *
 * @property parentId `id` of the parent comment, or null when the parent is not
 *   in the loaded list.
 */
data class ReplyQuote(
    val parentId: String?,
    val author: String,
    val snippet: String,
)
