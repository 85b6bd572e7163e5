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
 * Packages the arguments of voluntaryLeave as a () -> Unit. selectedChannel is a plain String
 * fixed at construction, so a different channel needs a new instance.
 */
private class VoluntaryLeaveAction(
    private val remotePreview: RiderPreview,
    private val graph: AppGraph,
    private val replay: RiderReplay,
    private val playerCompare: PlayerCompareDoor,
    private val mediaPlayer: PlayerWorkspaceState,
    private val selectedChannel: String,
    private val screenState: MutableState<Screen>,
    private val targetHistoryRequestedState: MutableState<Boolean>,
    private val loginFromState: MutableState<Screen>,
    private val playerArgsState: MutableState<ArrayList<String>>,
    private val playerFromState: MutableState<Screen>,
    private val compareGroupState: MutableState<CompareGroupView>,
    private val tabState: MutableState<HomeTab>
) : () -> Unit {
    /**
     * Arguments follow the order of the constructor. Three share MutableState<Screen>, so a swap
     * would still compile.
     */
    override fun invoke() = voluntaryLeave(
        remotePreview,
        graph,
        replay,
        playerCompare,
        mediaPlayer,
        selectedChannel,
        screenState,
        targetHistoryRequestedState,
        loginFromState,
        playerArgsState,
        playerFromState,
        compareGroupState,
        tabState
    )
}
