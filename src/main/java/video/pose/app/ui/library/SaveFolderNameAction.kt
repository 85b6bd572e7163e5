/*
 * Binds one folder and the library state it needs into a one-argument function, so a rename field
 * can hand over just the new name. renameFolder then receives the view, onOps, renaming, toast,
 * folder.id and that name.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState
import video.pose.app.album.library.LibraryFolder
import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryView

/** 把新名应用到目录 [folder]（委托给 [renameFolder]）。 */
private class SaveFolderNameAction(
    private val folder: LibraryFolder,
    private val view: LibraryView,
    private val onOps: (List<LibraryOp>) -> Unit,
    private val renaming: MutableState<String?>,
    private val toast: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(newName: String) = renameFolder(view, onOps, renaming, toast, folder.id, newName)
}
