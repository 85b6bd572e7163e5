/*
 * Passes every selected review channel value, null included, to the sync reconciler as a request.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.ReviewChannels
import video.pose.app.album.SyncReconciler

internal class ReviewSelectionSync(
    private val channels: ReviewChannels,
    private val reconciler: SyncReconciler,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Collecting suspends until the selection flow completes, so invoke returns only then.
        channels.selected.collect(ReviewSelectionCollector(reconciler))
    }
}
