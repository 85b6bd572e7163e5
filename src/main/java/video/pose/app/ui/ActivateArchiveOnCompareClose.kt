package video.pose.app.ui

import androidx.compose.runtime.MutableState

import video.pose.app.ui.archive.ArchiveBrowserModel

/**
 * While the compare chooser is open, the archive goes back to its first page and the archive
 * model is made active.
 */
internal suspend fun activateArchiveOnCompareClose(
    model: ArchiveBrowserModel?,
    compareChooserOpen: MutableState<Boolean>,
    archiveNamespacePage: MutableState<Int?>,
) {
    if (compareChooserOpen.value) {
        // The page is reset before the model is activated, so it becomes active on page 1.
        archiveNamespacePage.value = 1
        model?.setActive(true)
    }
}
