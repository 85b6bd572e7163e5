/*
 * Converts album thread frames into the comment pane's own ThreadFrame type, one for one, as the
 * collector that ThreadCommentFrameFlow wraps around upstream collection.
 */
package video.pose.app.ui.album

import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.threads.ThreadFrame

// Maps the source thread frames onto the comment pane's render states.
class ThreadCommentFrameCollector<T>(
    private val collector: FlowCollector<video.pose.app.ui.album.player.comments.ThreadFrame>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked against T. Any value that is not an album ThreadFrame throws here.
        val frame = value as ThreadFrame
        // Ready wraps the Android bitmap with asImageBitmap and keeps its decoded timestamp.
        collector.emit(
            when (frame) {
                is ThreadFrame.Ready ->
                    video.pose.app.ui.album.player.comments.ThreadFrame.Ready(
                        frame.bitmap.asImageBitmap(),
                        frame.decodedPtsUs,
                    )
                // Both singleton states map to their counterparts without data.
                ThreadFrame.Pending ->
                    video.pose.app.ui.album.player.comments.ThreadFrame.Pending
                ThreadFrame.Unavailable ->
                    video.pose.app.ui.album.player.comments.ThreadFrame.Unavailable
            },
        )
    }
}
