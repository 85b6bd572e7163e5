package video.pose.app.ui.album.player.comments

/** The field text and cursor after inserting a mention. */
internal data class MentionApplied(val text: String, val cursor: Int)
