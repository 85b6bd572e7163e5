package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.ui.library.ReviewFolders

// Opens a just-renamed folder once it appears in the library.
private fun renamePendingFolder(
    pendingRename: MutableState<Pair<String, String>?>,
    folders: ReviewFolders?,
    folderId: MutableState<String?>,
    renamingFolder: MutableState<String?>,
) {
    // A pending rename is only valid for the folder it was issued on; a stale
    // entry from another folder is dropped.
    val (newId, oldId) = pendingRename.value ?: return
    if (folderId.value != oldId) {
        pendingRename.value = null
        return
    }
    // The rename stays pending until the new id appears in the folders.
    val renamed = folders?.view?.folders?.containsKey(newId) == true
    if (renamed) {
        // The open folder and the rename target both move to the new id.
        folderId.value = newId
        renamingFolder.value = newId
        pendingRename.value = null
    }
}
