package video.pose.app.ui.album.player.comments

/**
 * A comment marker at [ms] for the comments listed in [ids]; [unread] flags it as unread.
 */
data class CommentDot(val ms: Long, val ids: List<String>, val unread: Boolean)
