/*
 * Opens item's video thread card with the flag false; a non-VideoThread item makes the cast throw.
 */
package video.pose.app.ui.talk

import video.pose.app.album.threads.VideoThreadCardModel

internal class OpenVideoThreadAction(
    private val onOpenVideoThread: (VideoThreadCardModel, Boolean) -> Unit,
    private val item: TalkItem,
) : () -> Unit {
    override fun invoke() {
        onOpenVideoThread((item as TalkItem.VideoThread).card, false)
    }
}
