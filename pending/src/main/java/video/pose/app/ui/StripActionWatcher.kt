/*
 * Adapts a large set of player-screen state holders into a single StripAction callback. The
 * constructor captures the watch room, call host, workspace states, demo choices, navigation
 * states and coroutine scope once. Each invocation hands them to watchStripAction unchanged, with
 * the action appended last. Because the class is itself a function type, an instance can be passed
 * wherever a (StripAction) -> Unit is expected. The MutableState fields are shared references, so
 * changes made through them are visible to the code that created them.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.RecentVideos
import video.pose.app.album.WatchRoom
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoEntry
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.album.PlayerCompareDoor
import video.pose.app.ui.album.StripAction
import video.pose.app.ui.calls.CallWatchHost
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

/**
 * Forwards strip actions to watchStripAction together with the player screen's state holders.
 */
class StripActionWatcher(
    private val watchRoom: WatchRoom,
    private val callWatch: CallWatchHost,
    private val workspace: PlayerWorkspaceState,
    private val scope: CoroutineScope,
    private val presentPlayer: PlayerWorkspaceState,
    private val presentDemos: DemoClipSource,
    private val demoChoices: List<DemoEntry.Published>,
    private val mediaPlayer: PlayerWorkspaceState,
    private val selectedChannel: String,
    private val graph: AppGraph,
    private val tab: MutableState<HomeTab>,
    private val clipList: State<List<Clip>>,
    private val recentVideos: RecentVideos,
    private val remotePreview: RiderPreview,
    private val replay: RiderReplay,
    private val playerCompare: PlayerCompareDoor,
    private val screen: MutableState<Screen>,
    private val targetHistoryRequested: MutableState<Boolean>,
    private val loginFrom: MutableState<Screen?>,
    private val playerArgs: MutableState<ArrayList<String>>,
    private val playerFrom: MutableState<Screen?>,
    private val compareGroup: MutableState<CompareGroupView?>,
) : (StripAction) -> Unit {
    /**
     * The state holders are passed rather than their values, so each action works on whatever
     * state is current when it is handled.
     */
    override fun invoke(action: StripAction) {
        // The argument order must match watchStripAction's parameters exactly. workspace,
        // presentPlayer and mediaPlayer share the PlayerWorkspaceState type, so swapping them
        // would still compile.
        watchStripAction(watchRoom, callWatch, workspace, scope, presentPlayer, presentDemos, demoChoices, mediaPlayer, selectedChannel, graph, tab, clipList, recentVideos, remotePreview, replay, playerCompare, screen, targetHistoryRequested, loginFrom, playerArgs, playerFrom, compareGroup, action)
    }
}
