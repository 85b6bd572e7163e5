package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.ui.archive.ArchiveBrowserModel
import video.pose.app.ui.archive.ArchiveBrowserState

/**
 * When the compare chooser is open and the archive has nothing selected yet, select the first
 * archive namespace.
 */
internal suspend fun selectFirstArchiveNamespace(
    model: ArchiveBrowserModel?,
    compareChooserOpen: MutableState<Boolean>,
    chooserArchiveState: State<ArchiveBrowserState?>,
) {
    // An existing selection is never replaced; this only fills an empty one.
    if (!compareChooserOpen.value || model == null || model.state.value.selected != null) return
    // With no state or no namespaces, nothing is selected and the selection stays empty.
    val namespace = chooserArchiveState.value?.namespaces?.firstOrNull()?.namespace ?: return
    model.selectNamespaceAsync(namespace)
}
