package video.pose.app.ui.album.player.comments

/** A mention to tokenise: the name written at offset [at]. */
internal data class MentionToken(val at: Int, val name: String)
