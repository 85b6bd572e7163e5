/*
 * Handles a press on a folder. In selection mode it toggles the folder's key in the shared
 * selection. Otherwise it points the shared sheet state at that folder's id, which opens its
 * actions.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState
import video.pose.app.album.library.LibraryFolder

/**
 * 目录的点击行为：选择模式下切换选中，否则打开操作面板。
 */
private class FolderLongPressAction(
    private val folder: LibraryFolder,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val sheet: MutableState<Target?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) toggle(selecting, selected, folderKey(folder.id)) else sheet.value = Target.Folder(folder.id)
    }
}
