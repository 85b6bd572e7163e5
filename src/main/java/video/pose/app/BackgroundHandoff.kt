package video.pose.app

import kotlinx.coroutines.CoroutineScope

import video.pose.app.album.AlbumCopyEngine
import video.pose.app.album.AlbumCopyWorker

internal suspend fun CoroutineScope.backgroundHandoff(
    engine: AlbumCopyEngine,
    graph: AppGraph,
) {
    // Failures are captured and dropped; the outcome is not inspected.
    runCatching {
        // Passes the engine's handoff, plus a callback that enqueues an expedited drain.
        AlbumCopyWorker.backgroundHandoff(engine::handoff) { graph.enqueueDrain() }
    }
}
