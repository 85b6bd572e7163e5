package video.pose.app.ui

import video.pose.app.ui.calls.PlayerWorkspaceState

/** Bound reference to [PlayerWorkspaceState.closeCompareChooser]. */
internal class CloseCompareChooserAction(private val receiver: PlayerWorkspaceState) : () -> Unit {
    /**
     * The receiver is always the PlayerWorkspaceState passed to the constructor, so the cast
     * holds.
     */
    override fun invoke() {
        (receiver as PlayerWorkspaceState).closeCompareChooser()
    }
}
