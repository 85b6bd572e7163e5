package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.SyncReconciler

/** Forwards each selected review channel to the reconciler as a sync request. */
internal class ReviewSelectionCollector(
    private val reconciler: SyncReconciler,
) : FlowCollector<String?> {
    /**
     * Each emitted channel becomes one request; the next emission waits until request returns.
     */
    override suspend fun emit(value: String?) {
        reconciler.request(value)
    }
}
