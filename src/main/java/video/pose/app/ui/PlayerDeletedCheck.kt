package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.album.ClipKey
import video.pose.app.ui.calls.PlayerWorkspaceState

// Clears the present player when the run it shows is in the deleted set.
fun playerDeletedCheck(
    presentPlayer: PlayerWorkspaceState,
    deletedRuns: State<Set<ClipKey>>,
) {
    val args = presentPlayer.playerArgs
    // Same match as playerReturnCheck: demo runs are skipped, and a missing slot 0 or 1 keys as an
    // empty string.
    if (
        args != null &&
        args.getOrNull(9) !=
        "demo" &&
        deletedRuns.value.contains(ClipKey(args.getOrNull(0) ?: "", args.getOrNull(1) ?: ""))
    ) {
        presentPlayer.clear()
    }
}
