package video.pose.app.ui.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.threads.ThreadFrame

/**
 * Adapts a flow of album thread frames into comment-pane frames lazily. Each collect runs upstream
 * once through a fresh ThreadCommentFrameCollector.
 */
class ThreadCommentFrameFlow(
    private val upstream: Flow<ThreadFrame>,
) : Flow<video.pose.app.ui.album.player.comments.ThreadFrame> {
    override suspend fun collect(
        collector: FlowCollector<video.pose.app.ui.album.player.comments.ThreadFrame>,
    ) = upstream.collect(ThreadCommentFrameCollector(collector))
}
