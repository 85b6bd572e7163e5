/*
 * Reacts to camera-idle flags: a busy flag stops archived voice, then asks
 * WatchEntry.onCaptureBusy what to tear down, given the player's args, room ownership and whether
 * the clip player is showing.
 */
package video.pose.app.ui

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.AppGraph
import video.pose.app.album.WatchRoom
import video.pose.app.ui.calls.PlayerWorkspaceState

/** Tears down watching as [WatchEntry.onCaptureBusy] decides whenever the camera is no longer idle. */
internal class CaptureBusyCollector(
    private val graph: AppGraph,
    private val watchRoom: WatchRoom?,
    private val presentPlayer: PlayerWorkspaceState,
) : FlowCollector<Boolean> {
    override suspend fun emit(quiet: Boolean) {
        // An idle flag needs no teardown; only a busy flag acts.
        if (quiet) return
        graph.stopArchivedVoice()
        val presenting = watchRoom != null && watchRoom.view.value.owns
        val decision =
            WatchEntry.onCaptureBusy(
                presentPlayer.playerArgs,
                presenting,
                presentPlayer.screen == Screen.CLIP_PLAYER,
            )
        // The player is cleared whenever abandon, clearArg or leave is set.
        if (decision.abandon) presentPlayer.clear()
        if (decision.abandon) watchRoom?.abandon("capture")
        if (decision.clearArg || decision.leave) presentPlayer.clear()
    }
}
