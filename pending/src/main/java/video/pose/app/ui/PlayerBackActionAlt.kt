/*
 * Builds an internal, module-visible callback that takes no arguments and hands twenty-one
 * player-screen values and state holders to playerScreensBack. Mutable holders go through as
 * holders, so any change playerScreensBack makes reaches the shared Compose state.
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
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

/**
 * The mutable holders stay shared with whoever created this action. selectedChannel is copied as a
 * String and does not follow later changes.
 */
internal class PlayerBackActionAlt(
    private val demoChoices: List<DemoEntry.Published>,
    private val scope: CoroutineScope,
    private val watchRoom: WatchRoom,
    private val workspace: PlayerWorkspaceState,
    private val clipList: State<List<Clip>>,
    private val selectedChannel: String,
    private val compareGroup: MutableState<CompareGroupView?>,
    private val loginFrom: MutableState<Screen>,
    private val playerArgs: MutableState<ArrayList<String>>,
    private val playerFrom: MutableState<Screen>,
    private val screen: MutableState<Screen>,
    private val tab: MutableState<HomeTab>,
    private val targetHistoryRequested: MutableState<Boolean>,
    private val graph: AppGraph,
    private val mediaPlayer: PlayerWorkspaceState,
    private val presentDemos: DemoClipSource,
    private val presentPlayer: PlayerWorkspaceState,
    private val recentVideos: RecentVideos,
    private val remotePreview: RiderPreview,
    private val replay: RiderReplay,
    private val playerCompare: PlayerCompareDoor,
) : () -> Unit {
    /**
     * The expression body compiles against () -> Unit only because playerScreensBack returns Unit.
     * Arguments are positional, and same-typed ones such as workspace, mediaPlayer and
     * presentPlayer, or screen, loginFrom and playerFrom, can be swapped without any compile
     * error.
     */
    override fun invoke() = playerScreensBack(
        workspace,
        watchRoom,
        scope,
        presentPlayer,
        presentDemos,
        demoChoices,
        mediaPlayer,
        selectedChannel,
        graph,
        tab,
        clipList,
        recentVideos,
        remotePreview,
        replay,
        playerCompare,
        screen,
        targetHistoryRequested,
        loginFrom,
        playerArgs,
        playerFrom,
        compareGroup,
    )
}
