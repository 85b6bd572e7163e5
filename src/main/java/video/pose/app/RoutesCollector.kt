package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

// Mirrors the local routes per peer into the graph.
internal class RoutesCollector(private val graph: AppGraph) :
    FlowCollector<Map<String, Set<video.pose.core.interval.DeliveryRoute>>> {
    override suspend fun emit(value: Map<String, Set<video.pose.core.interval.DeliveryRoute>>) {
        // Replaces the whole map each time, so peers missing from value disappear.
        graph.localPeerRoutes.value = value
    }
}
