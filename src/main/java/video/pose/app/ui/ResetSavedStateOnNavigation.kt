package video.pose.app.ui

import androidx.compose.runtime.MutableState

import kotlin.Pair
import kotlin.Triple

import video.pose.app.AppGraph
import video.pose.app.album.SavedComparison
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.calls.PlayerWorkspaceState

/**
 * Clears state tied to screens that are not current; each check reads the screen at call time.
 */
internal suspend fun resetSavedStateOnNavigation(
    graph: AppGraph,
    comparisonGlue: TalkComparisonGlue,
    screen: MutableState<Screen>,
    archiveNavGeneration: MutableState<Int>,
    compareFollowNav: MutableState<Boolean>,
    savedComparisonTarget: MutableState<SavedComparison?>,
    savedSaveWorkspace: MutableState<PlayerWorkspaceState>,
    savedSaveRequest: MutableState<Triple<List<CompareSource>, List<Long>, Int>?>,
    projectRename: MutableState<SavedComparison?>,
    projectDelete: MutableState<List<SavedComparison>?>,
    savedDialogPrincipal: MutableState<Pair<String, Long>?>,
) {
    // Away from the archive screen: bump the navigation generation and stop archived voice.
    if (screen.value != Screen.ARCHIVE_BROWSER) {
        // This rises on every call made off the archive screen, not once per screen change.
        archiveNavGeneration.value += 1
        graph.stopArchivedVoice()
    }

    // Follow-nav is one-shot: any screen other than Compare clears it.
    if (screen.value != Screen.COMPARE) compareFollowNav.value = false

    // Saved-outcome state cannot outlive its compare source or creation screen.
    if (screen.value != Screen.COMPARE) savedComparisonTarget.value = null
    if (screen.value != Screen.COMPARE) comparisonGlue.received = null
    // This block checks the workspace's screen, not the current one, so save dialogs stay while
    // that workspace belongs to Compare.
    if (savedSaveWorkspace.value.screen != Screen.COMPARE) {
        savedSaveRequest.value = null
        comparisonGlue.sendAfterSave = false
        projectRename.value = null
        projectDelete.value = null
        savedDialogPrincipal.value = null
    }
}
