/*
 * Binds the thirteen values voluntaryLeave needs and runs it each time the handler is invoked,
 * with no arguments of its own. Seven of them are MutableState holders passed by reference, so the
 * leave acts on the caller's current navigation state at call time; selectedChannel is a String
 * fixed when the handler is built.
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

internal class VoluntaryLeaveHandler(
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
    /**
     * Positions must line up with voluntaryLeave; same-typed neighbours such as screenDelegate and
     * playerFromDelegate would compile swapped.
     */
    override fun invoke() = voluntaryLeave(remotePreview, graph, replay, playerCompare, mediaPlayer, selectedChannel, screenDelegate, targetHistoryRequestedDelegate, loginFromDelegate, playerArgsDelegate, playerFromDelegate, compareGroupDelegate, tabDelegate)
}
