/*
 * Callback object that passes the folder's id to onFolder when invoked.
 */
package video.pose.app.ui.album

internal class FolderOpenAction(
    private val onFolder: (String) -> Unit,
    private val folder: ReviewFolderCell,
) : () -> Unit {
    override fun invoke() = onFolder(folder.id)
}
