/*
 * Forwards a new folder name to onFolderRename together with the bound folder's id.
 */
package video.pose.app.ui.album

internal class FolderRenameAction(
    private val onFolderRename: (String, String) -> Unit,
    private val folder: ReviewFolderCell,
) : (String) -> Unit {
  override fun invoke(it: String) {
    onFolderRename(folder.id, it)
  }
}
