package video.pose.app.ui

import kotlinx.coroutines.flow.distinctUntilChanged
import video.pose.app.AppGraph
import video.pose.app.album.WatchRoom
import video.pose.app.ui.calls.PlayerWorkspaceState

/**
 * Collects the camera-idle state of [AppGraph.view] and tears down watching each time the camera
 * turns busy.
 */
internal suspend fun watchRoomCaptureWatcher(
    graph: AppGraph,
    watchRoom: WatchRoom?,
    presentPlayer: PlayerWorkspaceState,
) {
    // Repeated flags are dropped, so teardown runs once per change to busy, including a busy first
    // value.
    CameraIdleFlow(graph.view)
        .distinctUntilChanged()
        .collect(CaptureBusyCollector(graph, watchRoom, presentPlayer))
}
