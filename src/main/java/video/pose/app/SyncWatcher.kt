/*
 * Feeds every sync state from the bindings into SyncStateCollector, refreshing the view's status
 * line.
 */
package video.pose.app

import video.pose.app.control.ProductionControlBindings

internal class SyncWatcher(
    private val bindings: ProductionControlBindings,
    private val graph: AppGraph,
) {
    suspend fun run() {
        bindings.sync.state
            .collect(SyncStateCollector(graph))
    }
}
