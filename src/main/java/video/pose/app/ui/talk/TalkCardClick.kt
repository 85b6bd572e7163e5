/*
 * Card click handler that ignores the card model and always returns null.
 */
package video.pose.app.ui.talk

import video.pose.app.album.threads.VideoThreadCardModel

private object TalkCardClick : (VideoThreadCardModel) -> Nothing? {
    override fun invoke(model: VideoThreadCardModel): Nothing? = null
}
