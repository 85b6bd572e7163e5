/*
 * Deletes a queued batch of saved comparisons one at a time through the store. It clears the
 * dialog, notice and target UI state according to how each delete ends and whether the signed-in
 * principal is still the one the dialog opened under.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.album.SavedComparisons
import video.pose.app.album.SavedComparison
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.album.SavedComparisonResult

/**
 * Delete every project queued in one dialog. The account fence decides for
 * the whole batch, before the batch and after each store call, and a refused
 * delete deletes nothing further.
 */
internal suspend fun deleteSavedComparisons(
    openedPrincipal: Pair<String, Long>,
    projects: List<SavedComparison>,
    store: SavedComparisons,
    currentPrincipalFn: () -> Pair<String, Long>?,
    projectDeleteState: MutableState<List<SavedComparison>?>,
    savedDialogPrincipalState: MutableState<Pair<String, Long>?>,
    savedProjectNoticeState: MutableState<String?>,
    savedComparisonTargetState: MutableState<SavedComparison?>
) {
    // On a mismatch here, all three dialog states are cleared and no store call is made.
    var currentPrincipal = currentPrincipalFn()
    if (currentPrincipal != openedPrincipal) {
        projectDeleteState.value = null
        savedDialogPrincipalState.value = null
        savedProjectNoticeState.value = null
        return
    }
    for (project in projects) {
        // Each delete carries the opening principal, not the current one, together with the
        // project's revision.
        val principal = SavedComparisonIdentity(openedPrincipal.first, openedPrincipal.second)
        val result = store.delete(project.id, project.revision, principal)
        currentPrincipal = currentPrincipalFn()
        // A principal change mid-batch closes the dialog but leaves the notice as it was, and
        // deletes already done stay done.
        if (currentPrincipal != openedPrincipal) {
            projectDeleteState.value = null
            savedDialogPrincipalState.value = null
            return
        }
        if (result is SavedComparisonResult.Saved) {
            val target = savedComparisonTargetState.value
            // A deleted project that is also the current target is cleared from it.
            if (target?.id == project.id) {
                savedComparisonTargetState.value = null
            }
            continue
        } else {
            if (result !is SavedComparisonResult.Refused) {
                throw NoWhenBranchMatchedException()
            }
            // A refusal shows its reason and returns without touching the delete dialog state.
            savedProjectNoticeState.value = t("Could not delete ({reason}).", "无法删除（{reason}）。", "reason" to result.reason)
            return
        }
    }
    // The dialog closes and the notice clears only when every delete in the batch succeeded.
    projectDeleteState.value = null
    savedProjectNoticeState.value = null
}
