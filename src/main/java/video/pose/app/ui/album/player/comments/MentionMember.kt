package video.pose.app.ui.album.player.comments

/** A member open to mentioning. */
data class MentionMember(val id: String, val name: String, val colour: Long)
