package video.pose.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.service.UploadService

/**
 * Starts the upload service whenever the uploader's projection needs it.
 */
internal class FollowUploads(
    private val mount: OriginalsMount,
    private val graph: AppGraph,
) {
    /**
     * Uploads are only owed while no foreground promotion is current.
     */
    suspend operator fun invoke() {
        // The promotions value is ignored; each emission only forces a fresh check of the
        // registry.
        val owed =
            combine(mount.uploader.projection, graph.promotions) { p, _ ->
                UploadService.needs(p) && graph.capture?.registry?.current() == null
            }.distinctUntilChanged().transformLatest { wanted ->
                if (wanted) {
                    // Wait before starting; a newer value cancels the pending start.
                    delay(3000L)
                    emit(true)
                } else {
                    // Also cancels a pending delayed start through transformLatest.
                    emit(false)
                }
            }
        // False values are ignored; the service is started here, never stopped.
        owed.collect { wanted -> if (wanted) UploadService.start(graph.app) }
    }
}
