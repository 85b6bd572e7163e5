package video.pose.app.ui.album.player

import android.os.SystemClock
import kotlinx.coroutines.delay
import video.pose.app.ui.album.player.comments.CommentItem
import video.pose.app.ui.album.player.comments.ThreadMoment

/**
 * Carries a comment-initiated seek across angle hops until the player shows the requested moment,
 * retrying the seek at most once and giving up at the deadline.
 */
class CommentNavigator(
    private val panel: PanelController,
    private val busy: () -> Boolean,
    private val voiceoverPlaying: () -> Boolean,
    private val exitVoiceover: () -> Unit,
    private val pause: () -> Unit,
    private val requestedCamera: () -> String?,
    private val chooseAngle: (String) -> Unit,
    private val seekTo: (ThreadMoment) -> Boolean,
    private val clock: () -> Long = SystemClock::uptimeMillis,
) {
    fun canNavigate(): Boolean = !busy()

    fun cancel() { panel.commentSeek = null }

    fun seek(item: CommentItem): Boolean {
        if (!canNavigate()) return false
        // Clears any earlier target first, so a stale one is never settled against this moment.
        // This happens even when the item has no moment.
        cancel()
        val moment = item.moment ?: return false
        if (voiceoverPlaying()) exitVoiceover()
        pause()
        if (moment.cameraId != requestedCamera()) {
            chooseAngle(moment.cameraId)
            // The seek waits for the new angle to load; settle issues it once that camera plays,
            // because seeked stays false.
            panel.commentSeek = CommentSeekTarget(moment, clock() + SEEK_WAIT_MS)
        } else if (seekTo(moment)) {
            // If seekTo fails, no target is kept, yet the call still reports true.
            panel.commentSeek = CommentSeekTarget(moment, clock() + SEEK_WAIT_MS).also { it.seeked = true }
        }
        return true
    }

    fun openFromRail(item: CommentItem?) {
        if (item == null) {
            panel.openComments()
            return
        }
        if (!canNavigate()) return
        seek(item)
        item.ref?.let { panel.openRequest.ref = it }
        panel.openComments()
    }

    suspend fun settle(playing: ThreadMoment?, seeking: Boolean) {
        val to = panel.commentSeek ?: return
        // The target is dropped if navigation turned busy or another angle was requested
        // meanwhile.
        if (!canNavigate() || requestedCamera() != to.moment.cameraId) {
            cancel()
            return
        }
        if (playing != null && !seeking && playing.cameraId == to.moment.cameraId) {
            when {
                playing.streamId == to.moment.streamId && playing.sourcePtsUs == to.moment.sourcePtsUs -> {
                    cancel()
                    return
                }
                // Already seeked once and still not at the moment, so give up rather than retry a
                // second time.
                to.seeked -> {
                    cancel()
                    return
                }
                else -> {
                    to.seeked = true
                    if (!seekTo(to.moment)) {
                        cancel()
                        return
                    }
                }
            }
        }
        // Waits out what is left of the deadline. The identity check keeps a newer target, set
        // during the delay, from being cleared.
        delay((to.deadline - clock()).coerceAtLeast(0L))
        if (panel.commentSeek === to) cancel()
    }

    companion object {
        const val SEEK_WAIT_MS = 8_000L
    }
}
