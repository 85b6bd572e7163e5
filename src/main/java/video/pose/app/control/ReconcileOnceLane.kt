/*
 * Runs one graph.pending pass, starting at the supplied from value.
 */
package video.pose.app.control

class ReconcileOnceLane(private val graph: CameraControlGraph, private val from: Long) {
    suspend fun run() = graph.pending.runOnce(from)
}
