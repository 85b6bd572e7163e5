/*
 * Wraps a workspace state so its compare chooser can be closed through a plain no-argument
 * function value.
 */
package video.pose.app.ui

import video.pose.app.ui.calls.PlayerWorkspaceState

/** Bound reference to [PlayerWorkspaceState.closeCompareChooser]. */
internal class CloseCompareChooserAction(private val receiver: PlayerWorkspaceState) : () -> Unit {
    override fun invoke() {
        receiver.closeCompareChooser()
    }
}
