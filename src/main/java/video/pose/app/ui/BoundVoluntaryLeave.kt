/*
 * Packs the collaborators and screen state holders that voluntaryLeave takes into one object
 * usable as a plain () -> Unit callback. Each invocation forwards all thirteen held values, in
 * constructor order, to voluntaryLeave.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.AppGraph
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.album.PlayerCompareDoor
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

/**
 * The MutableState holders are kept instead of their values, so each call reads and can change the
 * state as it is then; selectedChannel, a plain String, stays as captured when constructed.
 */
internal class BoundVoluntaryLeave(
    private val remotePreview: RiderPreview,
    private val graph: AppGraph,
    private val replay: RiderReplay,
    private val playerCompare: PlayerCompareDoor,
    private val mediaPlayer: PlayerWorkspaceState,
    private val selectedChannel: String,
    private val screenDelegate: MutableState<Screen>,
    private val targetHistoryRequestedDelegate: MutableState<Boolean>,
    private val loginFromDelegate: MutableState<Screen?>,
    private val playerArgsDelegate: MutableState<ArrayList<String>?>,
    private val playerFromDelegate: MutableState<Screen>,
    private val compareGroupDelegate: MutableState<CompareGroupView?>,
    private val tabDelegate: MutableState<HomeTab>,
) : () -> Unit {
    override fun invoke() = voluntaryLeave(remotePreview, graph, replay, playerCompare, mediaPlayer, selectedChannel, screenDelegate, targetHistoryRequestedDelegate, loginFromDelegate, playerArgsDelegate, playerFromDelegate, compareGroupDelegate, tabDelegate)
}
