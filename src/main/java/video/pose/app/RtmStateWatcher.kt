/*
 * Collects the owner connection's state and republishes the graph's realtime view on every emitted
 * state.
 */
package video.pose.app

import video.pose.app.control.ProductionControlBindings

internal class RtmStateWatcher(
    private val bindings: ProductionControlBindings,
    private val graph: AppGraph,
) {
    suspend fun run() {
        bindings.owner.connection.state
            .collect(RtmStateCollector(graph))
    }
}
