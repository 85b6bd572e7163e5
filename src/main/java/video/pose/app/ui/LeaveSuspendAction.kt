/*
 * Gives leave a suspending form: a callback taking a CoroutineScope that forwards the same
 * thirteen captured dependencies and MutableState holders, in the same order as LeaveAction.
 * Because the holders are stored as references, every call hands leave the caller's current state
 * objects, not snapshots.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import video.pose.app.AppGraph
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.album.PlayerCompareDoor
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

/**
 * Runs the leave step once, inside a coroutine.
 */
internal class LeaveSuspendAction(
    private val remotePreview: RiderPreview,
    private val graph: AppGraph,
    private val replay: RiderReplay,
    private val playerCompare: PlayerCompareDoor,
    private val mediaPlayer: PlayerWorkspaceState,
    private val selectedChannel: String,
    private val screen: MutableState<Screen>,
    private val targetHistoryRequested: MutableState<Boolean>,
    private val loginFrom: MutableState<Screen?>,
    private val playerArgs: MutableState<ArrayList<String>?>,
    private val playerFrom: MutableState<Screen>,
    private val compareGroup: MutableState<CompareGroupView?>,
    private val tab: MutableState<HomeTab>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each call forwards the same captured values. selectedChannel is fixed when the action is
     * built, so a different channel needs a new instance.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        leave(
            remotePreview,
            graph,
            replay,
            playerCompare,
            mediaPlayer,
            selectedChannel,
            screen,
            targetHistoryRequested,
            loginFrom,
            playerArgs,
            playerFrom,
            compareGroup,
            tab,
        )
    }
}
