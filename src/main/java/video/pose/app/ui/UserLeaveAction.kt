/*
 * Wraps a voluntaryLeave call as a no-argument function object, so it can be passed around as a
 * plain () -> Unit. It keeps all thirteen arguments given at construction. The MutableState
 * holders are kept rather than their values, so each call reads and writes the state current at
 * that moment. selectedChannel, by contrast, stays the String it was built with.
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
 * Captures and forwards exactly as VoluntaryLeaveAction does; invoking it runs the same
 * PoseRoot$voluntaryLeave call.
 */
internal class UserLeaveAction(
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
) : () -> Unit {
    /**
     * Nothing is cached or guarded, so every invocation runs voluntaryLeave again with the same
     * captured arguments; invoking twice runs it twice.
     */
    override fun invoke() {
        // Keep this order matched to PoseRoot$voluntaryLeave: the three MutableState<Screen>
        // arguments would still compile if swapped.
        voluntaryLeave(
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
