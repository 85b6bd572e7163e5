/*
 * Suspending callable that asks the graph's account to refresh.
 */
package video.pose.app.ui

import video.pose.app.AppGraph

internal class PoseRootAccountRefresh(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.account.refresh()
    }
}
