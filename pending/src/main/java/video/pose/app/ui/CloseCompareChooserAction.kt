package video.pose.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import video.pose.app.ui.calls.PlayerWorkspaceState

/** Bound reference to [PlayerWorkspaceState.closeCompareChooser]. */
internal class CloseCompareChooserAction(receiver: PlayerWorkspaceState) :
    FunctionReferenceImpl(
        0,
        receiver,
        PlayerWorkspaceState::class.java,
        "closeCompareChooser",
        "closeCompareChooser()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Unit> {
    /**
     * The receiver is always the PlayerWorkspaceState passed to the constructor, so the cast
     * holds.
     */
    override fun invoke() {
        (receiver as PlayerWorkspaceState).closeCompareChooser()
    }
}
