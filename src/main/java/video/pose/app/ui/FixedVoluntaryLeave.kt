/*
 * Packages the user's own leave as a no-argument function. The fields hold everything
 * voluntaryLeave needs, captured when the object is built, and each invoke hands them over
 * unchanged, so the object can serve directly as a back or close callback.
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
 * The states are read when invoked, so a leave acts on the screen shown then; selectedChannel is
 * the value fixed at construction.
 */
internal class FixedVoluntaryLeave(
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
