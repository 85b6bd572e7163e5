/*
 * Passes a compare entry's saved comparison to the long-press callback; entry must be
 * ReviewEntry.Compare, or the cast throws.
 */
package video.pose.app.ui.album

import video.pose.app.album.SavedComparison

/** Long-press on a compare card. */
internal class CompareHoldAction(
    private val onCompareHold: (SavedComparison) -> Unit,
    private val entry: ReviewEntry,
) : () -> Unit {
  override fun invoke() {
    onCompareHold((entry as ReviewEntry.Compare).project)
  }
}
