/*
 * Resolves every frame request, whatever its key, moment or size, to one shared flow.
 */
package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** No frames: every request resolves to [ThreadFrame.Unavailable]. */
object NoCommentFrames : CommentFrames {
    override fun resolve(key: VideoKey, moment: ThreadMoment, size: FrameSize): StateFlow<ThreadFrame> =
        none

    /**
     * Nothing in this object writes to it, so it stays Unavailable.
     */
    private val none = MutableStateFlow<ThreadFrame>(ThreadFrame.Unavailable)
}
