/*
 * A comparison is saved under the identity captured when the dialog opened, and every point around
 * the suspending save is guarded. stillDialog checks that the live request and workspace are the
 * same objects as at open, by reference, and that the screen, sources and navigation generation
 * still match. When it fails, the function returns without touching any state. When the principal
 * changed instead, the request and dialog principal are cleared. A successful save updates the
 * workspace target and clears its send-after-save flag before an optional send to chat.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.SavedComparisons
import video.pose.app.album.SavedComparison
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.album.SavedComparisonResult
import video.pose.app.chat.ChatGraph
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.talk.TalkModel

/**
 * Saves the comparison from the save dialog and, when asked, sends the
 * saved comparison to chat. Stops without effect once the dialog, the
 * workspace or the signed-in principal changed in the meantime.
 */
internal suspend fun saveComparisonAndSend(
    openedPrincipal: Pair<String, Long>,
    openedWorkspace: PlayerWorkspaceState,
    openedSources: List<CompareSource>,
    store: SavedComparisons,
    target: SavedComparison?,
    title: String,
    descriptor: ComparisonDescriptor,
    thenSend: Boolean,
    scope: CoroutineScope,
    openedRequest: Triple<List<CompareSource>, List<Long>, Int>,
    openedGeneration: Int,
    savedSaveWorkspace: MutableState<PlayerWorkspaceState>,
    savedSaveRequest: MutableState<Triple<List<CompareSource>, List<Long>, Int>?>,
    currentPrincipalFn: () -> Pair<String, Long>?,
    savedDialogPrincipal: MutableState<Pair<String, Long>?>,
    savedProjectNotice: MutableState<String?>,
    chatGraph: State<ChatGraph?>,
    talkModel: State<TalkModel>,
    runShareNotice: MutableState<String?>
) {
    // True while the same dialog is still open on the same compare view.
    fun stillDialog(): Boolean =
        savedSaveWorkspace.value === openedWorkspace &&
            savedSaveRequest.value === openedRequest &&
            openedWorkspace.screen == Screen.COMPARE &&
            openedWorkspace.compareSources == openedSources &&
            openedWorkspace.navigationGeneration == openedGeneration
    // The dialog state now belongs to another request or screen, so nothing here may change it.
    if (!stillDialog()) return

    val result = if (
        currentPrincipalFn() == openedPrincipal &&
        openedWorkspace.screen == Screen.COMPARE &&
        openedWorkspace.compareSources == openedSources
    ) {
        // A null target saves with a null id and revision 0, while an existing target passes its
        // own id and revision, for example revision 3.
        store.save(
            target?.id, title, descriptor, target?.revision ?: 0L,
            SavedComparisonIdentity(openedPrincipal.first, openedPrincipal.second)
        )
    } else {
        // Clearing the request and dialog principal ends this dialog, and the notice is cleared as
        // well.
        savedSaveRequest.value = null
        savedDialogPrincipal.value = null
        savedProjectNotice.value = null
        return
    }
    // The save suspended, so the dialog may have been closed or reopened meanwhile, and the result
    // is then discarded.
    if (!stillDialog()) return
    // Unlike the earlier branch, any notice is left as it is here.
    if (currentPrincipalFn() != openedPrincipal) {
        savedSaveRequest.value = null
        savedDialogPrincipal.value = null
        return
    }
    // A refusal keeps the request set, so the dialog stays open with a retry notice.
    when (result) {
        is SavedComparisonResult.Saved -> {
            openedWorkspace.savedComparisonTarget = result.comparison
            savedSaveRequest.value = null
            // The flag is cleared on every successful save, whether or not thenSend asks for a
            // send here.
            openedWorkspace.comparisonGlue.sendAfterSave = false
            savedProjectNotice.value = null
            if (thenSend) {
                // The send gets the principal current at this point, chat actions that may be null
                // and the caller's scope, and its messages reach runShareNotice through the
                // callback.
                openedWorkspace.comparisonGlue.send(
                    chatGraph.value?.comparisonActions, currentPrincipalFn(), talkModel.value.groups,
                    result.comparison, scope
                ) { runShareNotice.value = it }
            }
        }
        is SavedComparisonResult.Refused -> savedProjectNotice.value = t(
            "Could not save ({reason}) — try again.",
            "无法保存（{reason}），请重试。", "reason" to result.reason
        )
    }
}
