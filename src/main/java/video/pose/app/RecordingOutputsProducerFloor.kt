/*
 * Supplies the graph's album free floor as a Long function.
 */
package video.pose.app

internal class RecordingOutputsProducerFloor(private val graph: AppGraph) : () -> Long {
    override fun invoke(): Long = graph.albumFreeFloor()
}
