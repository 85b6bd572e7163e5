package video.pose.app.ui.library

import video.pose.app.album.library.LibraryFolder

/** 点击目录 [folder] 时以其 id 调用 [folderTap]。 */
private class OpenFolderAction(
    private val folderTap: (String) -> Unit,
    private val folder: LibraryFolder,
) : () -> Unit {
    /**
     * The folder's id is read when tapped, not when the action is built.
     */
    override fun invoke() = folderTap(folder.id)
}
