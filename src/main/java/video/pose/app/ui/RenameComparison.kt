/*
 * The signed-in principal is compared with the one captured when the dialog opened both before and
 * after the suspending store call. A mismatch before the call clears the rename dialog, its
 * principal and the notice without writing anything. A mismatch after it drops the store result
 * and leaves the notice untouched. A success makes the returned comparison the current target, and
 * a refusal keeps the dialog open with a localized notice.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.album.SavedComparisons
import video.pose.app.album.SavedComparison
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.album.SavedComparisonResult

/**
 * Renames a saved comparison for the principal that opened the dialog.
 * Closes the dialog without effect once the signed-in principal changed.
 */
internal suspend fun renameComparison(
    openedPrincipal: Pair<String, Long>,
    store: SavedComparisons,
    project: SavedComparison,
    title: String,
    currentPrincipalFn: () -> Pair<String, Long>?,
    projectRename: MutableState<SavedComparison?>,
    savedDialogPrincipal: MutableState<Pair<String, Long>?>,
    savedProjectNotice: MutableState<String?>,
    savedComparisonTarget: MutableState<SavedComparison?>
) {
    // A null principal (no one signed in) also fails this comparison, so nothing is written then.
    if (currentPrincipalFn() != openedPrincipal) {
        projectRename.value = null
        savedDialogPrincipal.value = null
        savedProjectNotice.value = null
        return
    }
    val result = store.rename(
        project.id, title, project.revision,
        SavedComparisonIdentity(openedPrincipal.first, openedPrincipal.second)
    )
    // The rename suspends, so the principal may have changed meanwhile, and its result must not
    // reach the new principal.
    if (currentPrincipalFn() != openedPrincipal) {
        projectRename.value = null
        savedDialogPrincipal.value = null
        return
    }
    // A refusal only sets the notice and leaves projectRename set, so the dialog stays open for
    // another try.
    when (result) {
        is SavedComparisonResult.Saved -> {
            // The target takes the comparison as returned by the store, including its new
            // revision.
            savedComparisonTarget.value = result.comparison
            projectRename.value = null
            savedProjectNotice.value = null
        }
        is SavedComparisonResult.Refused -> savedProjectNotice.value = t(
            "Could not rename ({reason}).",
            "无法重命名（{reason}）。", "reason" to result.reason
        )
    }
}
