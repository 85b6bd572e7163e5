package video.pose.app.ui.album

import video.pose.app.album.SavedComparison

/** Tap on a compare card — hands its saved comparison to [onCompare]. */
internal class CompareAction(
    private val onCompare: (SavedComparison) -> Unit,
    private val entry: ReviewEntry,
) : () -> Unit {
  override fun invoke() {
    // The entry must be a Compare; any other kind throws ClassCastException.
    onCompare((entry as ReviewEntry.Compare).project)
  }
}
