/*
 * Packs the launch context for a demo into a no-argument Boolean function. Each call asks
 * PoseRootOpenDemo.stillCurrent whether that launch is still valid.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

import video.pose.app.AppGraph
import video.pose.app.album.WatchRoom
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

internal class PoseRootDemoStatus(
    private val navGeneration: Int,
    private val workspace: PlayerWorkspaceState,
    private val presentationGeneration: Long?,
    private val watchRoom: WatchRoom,
    private val launchedScreen: Screen,
    private val presentPlayer: PlayerWorkspaceState,
    private val launchedTab: HomeTab,
    private val graph: AppGraph,
    private val demoOwner: String,
    private val demoEpoch: Long,
    private val playbackAdmitted: () -> Boolean,
    private val tabState: MutableState<HomeTab>,
) : () -> Boolean {
    /**
     * Nothing is cached here, so each call reads the current tab state and the current
     * playbackAdmitted result afresh.
     */
    override fun invoke(): Boolean =
        PoseRootOpenDemo.stillCurrent(navGeneration, workspace, presentationGeneration, watchRoom, launchedScreen, presentPlayer, launchedTab, graph, demoOwner, demoEpoch, playbackAdmitted, tabState)
}
