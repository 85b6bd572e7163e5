/*
 * Calls graph.resumed() every time the lifecycle enters RESUMED, suspending until the lifecycle is
 * destroyed.
 */
package video.pose.app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import video.pose.app.AppGraph

internal suspend fun notifyWhenResumed(lifecycle: Lifecycle, graph: AppGraph) {
    // The block is cancelled when the lifecycle leaves RESUMED and runs again on each return.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        graph.resumed()
    }
}
