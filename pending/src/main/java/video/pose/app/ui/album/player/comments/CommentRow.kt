package video.pose.app.ui.album.player.comments

/**
 * Defaults give a live, read, unhighlighted row with no draft.
 */
data class CommentRow(
    val key: String,
    val ref: ThreadRef?,
    val item: CommentItem,
    val draft: CommentDraft? = null,
    val state: CommentRowState = CommentRowState.LIVE,
    val unread: Boolean = false,
    /** 定位高亮。 */
    val highlight: Boolean = false,
)
