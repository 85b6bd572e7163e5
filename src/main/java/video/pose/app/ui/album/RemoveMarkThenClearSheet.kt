/*
 * Deletes a rider's run mark by its id under the given clip key, then nulls the shared sheet
 * state.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks

/** Remove a run-mark, then dismiss the shared sheet. */
suspend fun removeMarkThenClearSheet(
    marks: RunMarks,
    removedKey: ClipKey,
    rider: String,
    mark: RunMark,
    sharedSheet: MutableState<MarkAt?>,
) {
    marks.remove(removedKey, rider, mark.id)
    // Runs only after remove returns, so a thrown failure keeps the sheet set.
    sharedSheet.value = null
}
