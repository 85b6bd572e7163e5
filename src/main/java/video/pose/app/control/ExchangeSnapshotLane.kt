/*
 * Hands the coordinator's snapshot to graph.exchange, or skips this when exchange is null.
 */
package video.pose.app.control

class ExchangeSnapshotLane(private val graph: CameraControlGraph) {
    suspend fun run() {
        graph.exchange?.requestFor(graph.composition.coordinator.snapshot())
    }
}
