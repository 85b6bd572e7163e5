package video.pose.app.calls

/**
 * Pure state machine for call-screen auto-fullscreen when a remote presentation starts.
 *
 * Once the user changes the layout of the current presentation, that choice is remembered as [changed].
 * A new presentation (different key) resets it, so ITS start switches the mode.
 */
class PresentAutofull(
  var key: String? = null,
  var changed: Boolean = false,
) {
  /** The user changed the layout of the current presentation. */
  fun userChanged() {
    // With no presentation running, a layout change is not remembered.
    if (key != null) changed = true
  }

  /** Evaluates a remote presentation: the mode that should now hold. */
  fun update(next: String?, mode: Int): Int {
    if (next == key) return mode
    key = next
    changed = false
    // A new presentation switches to mode 0; one ending keeps the current mode.
    return if (next == null) mode else 0
  }
}
