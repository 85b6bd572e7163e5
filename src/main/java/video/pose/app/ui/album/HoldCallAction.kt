/*
 * Unwraps a call entry to its CallRunEntry for onHoldCall; any other ReviewEntry fails the cast.
 */
package video.pose.app.ui.album

/** Long-press on a call card. */
internal class HoldCallAction(
    private val onHoldCall: (CallRunEntry) -> Unit,
    private val entry: ReviewEntry,
) : () -> Unit {
  override fun invoke() {
    onHoldCall((entry as ReviewEntry.Call).call)
  }
}
