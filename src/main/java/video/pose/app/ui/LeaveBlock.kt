/*
 * Builds a coroutine body that runs leave with the given states, so a leave can be launched in a
 * CoroutineScope; the body does not use that scope.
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
 * The states are captured by reference, so the leave acts on whatever screen shows when the block
 * runs: from CLIP_PLAYER it clears playerArgs, compareGroup and the compare lock, then goes to
 * playerFrom.
 */
internal fun leaveBlock(
    remotePreview: RiderPreview,
    graph: AppGraph,
    replay: RiderReplay,
    playerCompare: PlayerCompareDoor,
    mediaPlayer: PlayerWorkspaceState,
    selectedChannel: String,
    screenDelegate: MutableState<Screen>,
    targetHistoryRequestedDelegate: MutableState<Boolean>,
    loginFromDelegate: MutableState<Screen?>,
    playerArgsDelegate: MutableState<ArrayList<String>?>,
    playerFromDelegate: MutableState<Screen>,
    compareGroupDelegate: MutableState<CompareGroupView?>,
    tabDelegate: MutableState<HomeTab>,
): suspend CoroutineScope.() -> Unit = {
    leave(remotePreview, graph, replay, playerCompare, mediaPlayer, selectedChannel, screenDelegate, targetHistoryRequestedDelegate, loginFromDelegate, playerArgsDelegate, playerFromDelegate, compareGroupDelegate, tabDelegate)
}
