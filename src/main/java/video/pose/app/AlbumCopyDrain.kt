package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumCopyWorker

/** Enqueues the album copy drain for the app context, with its default options. */
internal class AlbumCopyDrain(
    private val graph: AppGraph,
) {
    /**
     * Hands the drain to AlbumCopyWorker on the app context; nothing is launched in scope.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        AlbumCopyWorker.enqueueDrain(graph.app)
    }
}
