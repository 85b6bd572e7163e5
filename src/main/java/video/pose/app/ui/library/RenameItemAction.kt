/*
 * Works like the folder rename handler but is bound to a DemoItem, and no LibraryView is captured.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState
import video.pose.app.album.library.DemoItem
import video.pose.app.album.library.LibraryOp

/** 把新名应用到 [item]（委托给 [renameItem]） */
private class RenameItemAction(
    private val item: DemoItem,
    private val onOps: (List<LibraryOp>) -> Unit,
    private val renaming: MutableState<String?>,
    private val toast: MutableState<String?>,
) : (String) -> Unit {
    /**
     * The whole item, not just its id, is passed on along with the new name.
     */
    override fun invoke(newName: String) = renameItem(onOps, renaming, toast, item, newName)
}
