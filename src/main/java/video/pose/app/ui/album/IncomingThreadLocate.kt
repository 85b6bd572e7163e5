/*
 * Passes an incoming thread reference to VideoComments.locate for the given key, suspending until
 * that call returns.
 */
package video.pose.app.ui.album

import video.pose.app.ui.album.player.comments.ThreadRef
import video.pose.app.ui.album.player.comments.VideoComments
import video.pose.app.ui.album.player.comments.VideoKey

internal suspend fun locateIncomingThread(comments: VideoComments, key: VideoKey, ref: ThreadRef) {
    comments.locate(key, ref)
}
