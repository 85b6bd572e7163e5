/*
 * Streams download progress for one published demo into the shared notice state. On invoke it
 * collects the demo source's progress flow with a PoseRootDemoProgressCollector built from its own
 * fields.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

import video.pose.app.AppGraph
import video.pose.app.album.WatchRoom
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoEntry
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

internal class PoseRootProgressJob(
    private val demos: DemoClipSource,
    private val demo: DemoEntry.Published,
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
    private val demoNoticeState: MutableState<String?>,
    private val tabState: MutableState<HomeTab>,
) {
    suspend operator fun invoke() {
        // The collect call suspends, so invoke returns only when the progress flow completes or
        // the caller's coroutine is cancelled. Cancelling that coroutine is what stops the notice
        // updates.
        demos.progress.collect(
            PoseRootDemoProgressCollector(demo, navGeneration, workspace, presentationGeneration, watchRoom, launchedScreen, presentPlayer, launchedTab, graph, demoOwner, demoEpoch, playbackAdmitted, demoNoticeState, tabState),
        )
    }
}
