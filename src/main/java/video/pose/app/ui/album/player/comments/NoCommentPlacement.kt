package video.pose.app.ui.album.player.comments

import video.pose.app.album.RunMark

/** Places no mark in time. */
object NoCommentPlacement : CommentPlacement {
    /**
     * Null for every mark: no mark gets a time position.
     */
    override fun markMs(mark: RunMark): Long? = null
}
