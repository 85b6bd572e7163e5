package video.pose.app.ui.album.player.comments

/**
 * Whether a comment can be moved.
 */
interface CommentCapabilities {
    /**
     * No default is given, so every implementer must supply it.
     */
    val canMove: Boolean
}
