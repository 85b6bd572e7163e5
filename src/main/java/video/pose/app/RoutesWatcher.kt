/*
 * Copies each per-peer routes map from the local bindings into graph.localPeerRoutes while
 * collecting.
 */
package video.pose.app

import video.pose.app.control.ProductionControlBindings

internal class RoutesWatcher(
    private val bindings: ProductionControlBindings,
    private val graph: AppGraph,
) {
    suspend fun run() {
        bindings.local.routesByPeer
            .collect(RoutesCollector(graph))
    }
}
