/*
 * Callback object that forwards the folder's id to onFolder when invoked.
 */
package video.pose.app.ui.album

private class FolderSelectAction(
    private val onFolder: (String) -> Unit,
    private val folder: ReviewFolderCell,
) : () -> Unit {
    override fun invoke() = onFolder(folder.id)
}
