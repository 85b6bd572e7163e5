package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * [resolve] always goes to [primary]; [chips] chains the [primary] frames with the [fallback]
 * frames for the same request.
 */
class FallbackCommentFrames(
    private val primary: CommentFrames,
    private val fallback: CommentFrames,
) : CommentFrames {
    /**
     * The fallback is never consulted here.
     */
    override fun resolve(key: VideoKey, moment: ThreadMoment, size: FrameSize): StateFlow<ThreadFrame?> =
        primary.resolve(key, moment, size)

    /**
     * Both sources are resolved on every call, before either flow is collected.
     */
    override fun chips(key: VideoKey, moment: ThreadMoment, size: FrameSize): Flow<ThreadFrame?> =
        ChainedFrames(primary.resolve(key, moment, size), fallback.resolve(key, moment, size))
}
