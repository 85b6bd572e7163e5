/*
 * A suspending callback that removes one clip's trim from the store and then resets the whole-view
 * flag, tool, range draft and frame draft to their empty values.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlin.ranges.LongRange
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipTrims

/** Removes the clip's trim and resets the review editing state. */
internal class RemoveClipAction(
    private val trims: ClipTrims,
    private val removed: ClipKey,
    private val wholeView: MutableState<Boolean>,
    private val tool: MutableState<ReviewTool>,
    private val draft: MutableState<LongRange?>,
    private val frameDraft: MutableState<FrameDraft?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The store call runs first, so if it throws, the editing state below is left unchanged.
        trims.remove(removed)
        wholeView.value = false
        tool.value = ReviewTool.NONE
        draft.value = null
        frameDraft.value = null
    }
}
