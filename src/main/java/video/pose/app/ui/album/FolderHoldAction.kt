/*
 * Callback object that passes the held folder's id to onFolderHold.
 */
package video.pose.app.ui.album

internal class FolderHoldAction(
    private val onFolderHold: (String) -> Unit,
    private val folder: ReviewFolderCell,
) : () -> Unit {
    override fun invoke() = onFolderHold(folder.id)
}
