/*
 * Clears the pending save request, rename, delete and notice, plus the recorded owner, when the
 * principal that opened these saved-comparison dialogs differs from the current principal in the
 * graph.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

import kotlin.Pair
import kotlin.Triple

import video.pose.app.AppGraph
import video.pose.app.album.SavedComparison
import video.pose.app.ui.album.CompareSource

internal suspend fun clearSavedDialogsOnPrincipalChange(
    savedDialogPrincipal: MutableState<Pair<String, Long>?>,
    graph: AppGraph,
    savedSaveRequest: MutableState<Triple<List<CompareSource>, List<Long>, Int>?>,
    projectRename: MutableState<SavedComparison?>,
    projectDelete: MutableState<List<SavedComparison>?>,
    savedProjectNotice: MutableState<String?>,
) {
    // Without a recorded owner there is nothing to compare against, so all dialog state is left as
    // is.
    val owner = savedDialogPrincipal.value ?: return
    if (currentPrincipal(graph) != owner) {
        savedSaveRequest.value = null
        projectRename.value = null
        projectDelete.value = null
        savedDialogPrincipal.value = null
        savedProjectNotice.value = null
    }
}
