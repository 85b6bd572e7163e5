/*
 * Rewrites the view's sync status line from the backend lane of each sync state.
 */
package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Backend lane state → sync status line, every change.
internal class SyncStateCollector(private val graph: AppGraph) :
    FlowCollector<video.pose.app.control.SyncState> {
    override suspend fun emit(value: video.pose.app.control.SyncState) {
        val backend = value.lanes[video.pose.app.control.Lane.BACKEND]
        // Failing wins over unanswered: failing 3 gives "failing (3) · retrying", and a missing
        // backend lane gives "up to date".
        val line =
            backend?.failing?.let { "failing ($it) · retrying" }
                ?: backend?.unanswered
                ?: "up to date"
        graph._view.update { it.copy(syncStatusLine = line) }
    }
}
