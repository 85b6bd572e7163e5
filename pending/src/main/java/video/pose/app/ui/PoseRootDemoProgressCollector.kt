/*
 * Watches a map of demo IDs to download percentages and shows a notice for one demo while it
 * downloads. The map comes from the progress flow that PoseRootProgressJob collects. Each emission
 * is checked against the launch context through PoseRootOpenDemo.stillCurrent. Only when the check
 * passes does it rewrite the shared notice state.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import video.pose.app.AppGraph
import video.pose.app.album.WatchRoom
import video.pose.app.album.demos.DemoEntry
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

internal class PoseRootDemoProgressCollector(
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
) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(value: Map<String, Int>) {
        // The lookup uses the demo's id, so entries for other demos are ignored. For example, with
        // id "a", {"a" to 40, "b" to 90} gives 40, while a map without "a" gives null and changes
        // nothing.
        val percent = value[demo.id]
        // The null check comes first and short-circuits, so stillCurrent runs only for relevant
        // emissions. A stale context skips the update without ending collection.
        if (
            percent != null &&
            PoseRootOpenDemo.stillCurrent(navGeneration, workspace, presentationGeneration, watchRoom, launchedScreen, presentPlayer, launchedTab, graph, demoOwner, demoEpoch, playbackAdmitted, tabState)
        ) {
            // Both the English and Chinese templates go to t, with the title and the percent as
            // text.
            demoNoticeState.value =
                t(
                    "Downloading “{title}” {percent}%",
                    "正在下载“{title}” {percent}%",
                    "title" to demo.title,
                    "percent" to percent.toString(),
                )
        }
    }
}
