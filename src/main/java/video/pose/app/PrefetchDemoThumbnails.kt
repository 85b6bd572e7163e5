/*
 * Prefetches thumbnails for the device's 24 newest live demos, read once from the library's demos
 * view.
 */
package video.pose.app

import kotlinx.coroutines.flow.first
import video.pose.app.media.originals.OriginalsMount

class PrefetchDemoThumbnails(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
) {
    suspend fun run() {
        val demos =
            graph.library(false)?.let { sync ->
                sync.view("demos", graph.libraryAccountFlow(mount.deviceId))?.first()
            }
        // Returns early without a thumbnail source; a missing library or demos view still
        // prefetches an empty list.
        val thumbnails = graph.demoThumbnails(mount.deviceId) ?: return
        // Thumbnails for the 24 newest demos.
        thumbnails.prefetch(
            (demos?.liveItems().orEmpty())
                .sortedByDescending { item -> item.createdAtMs }
                .take(24)
                .map { item -> item.published() },
        )
    }
}
