/*
 * Wraps another comment list host and forwards each call to it unchanged, except seek and play,
 * which are silently dropped while the draw step refuses navigation.
 */
package video.pose.app.ui.album

import video.pose.app.ui.album.player.comments.CommentItem
import video.pose.app.ui.album.player.comments.CommentListHost
import video.pose.app.ui.album.player.comments.PlayheadMoment

/**
 * Passes everything to [inner], except seeking and playing while the draw step refuses
 * navigation.
 */
class DrawGuardedListHost(
    private val inner: CommentListHost,
    private val step: ComposerDrawStep,
) : CommentListHost {
    override fun composerOpen(): Boolean = inner.composerOpen()
    override fun currentMoment(): PlayheadMoment? = inner.currentMoment()
    /**
     * Returns the inner host's answer as is, without the draw step's refusal, so callers may see
     * true while seek and play still do nothing.
     */
    override fun canNavigate(): Boolean = inner.canNavigate()

    override fun seek(item: CommentItem) {
        if (!step.refusesNavigation()) inner.seek(item)
    }

    override fun play(item: CommentItem) {
        if (!step.refusesNavigation()) inner.play(item)
    }

    /**
     * Cancelling a seek is forwarded even while navigation is refused.
     */
    override fun cancelSeek() = inner.cancelSeek()
    override fun reply(item: CommentItem) = inner.reply(item)
    override fun toast(text: String) = inner.toast(text)
    override fun angleName(cameraId: String): String? = inner.angleName(cameraId)
}
