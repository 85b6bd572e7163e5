/*
 * Runs one local dispatcher quantum, with spent as its spent-route policy.
 */
package video.pose.app.control

class SpendQuantumLane(private val graph: CameraControlGraph, private val spent: () -> Boolean) {
    suspend fun run() = graph.dispatcher.localQuantum(spentRoutePolicy = spent)
}
