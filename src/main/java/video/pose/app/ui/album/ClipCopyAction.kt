/*
 * Closed set of clip copy actions: none, download, or remove download.
 */
package video.pose.app.ui.album

sealed interface ClipCopyAction {
    data object None : ClipCopyAction

    data object Download : ClipCopyAction

    data object RemoveDownload : ClipCopyAction
}
