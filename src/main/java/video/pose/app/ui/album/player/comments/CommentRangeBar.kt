package video.pose.app.ui.album.player.comments

/** 评论的起止时间范围。 */
data class CommentRangeBar(
    val startMs: Long,
    val endMs: Long,
    val id: String,
    val unread: Boolean,
)
