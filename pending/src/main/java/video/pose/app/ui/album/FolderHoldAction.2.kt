package video.pose.app.ui.album

/** Long-press on a folder — hands its id to [onFolderHold]. */
internal class FolderHoldAction(
    private val onFolderHold: (String) -> Unit,
    private val folder: ReviewFolderCell,
) : () -> Unit {
  override fun invoke() {
    // Only the folder's id leaves here; the handler never receives the cell.
    onFolderHold(folder.id)
  }
}
