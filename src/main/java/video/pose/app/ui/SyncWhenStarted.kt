/*
 * Starts a sync of saved comparisons each time the lifecycle enters STARTED.
 */
package video.pose.app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import video.pose.app.AppGraph

internal suspend fun syncWhenStarted(lifecycle: Lifecycle, graph: AppGraph) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // Launched on appScope rather than the lifecycle block, so a sync already running is not
        // cancelled when the lifecycle drops below STARTED.
        graph.appScope.launch {
            // Any exception from the sync is caught and dropped here.
            runCatching { graph.syncSavedComparisons() }
        }
    }
}
