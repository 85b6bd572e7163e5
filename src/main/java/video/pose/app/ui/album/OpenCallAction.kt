/*
 * Hands a call entry's CallRunEntry to onOpenCall; entry must be ReviewEntry.Call.
 */
package video.pose.app.ui.album

/** Open a call. */
internal class OpenCallAction(
    private val onOpenCall: (CallRunEntry) -> Unit,
    private val entry: ReviewEntry,
) : () -> Unit {
  override fun invoke() {
    onOpenCall((entry as ReviewEntry.Call).call)
  }
}
