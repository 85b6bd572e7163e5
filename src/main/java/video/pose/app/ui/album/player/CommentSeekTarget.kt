package video.pose.app.ui.album.player

import video.pose.app.ui.album.player.comments.ThreadMoment

/** Tracks one in-flight comment seek across its deferred angle loads and its single retry. */
class CommentSeekTarget(
    val moment: ThreadMoment,
    val deadline: Long,
) {
    /**
     * Set once a seek has been issued; settle retries only while this is false.
     */
    var seeked: Boolean = false
}
