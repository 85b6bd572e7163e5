/*
 * Supplies the same album free floor that the producer supplier reads.
 */
package video.pose.app

internal class RecordingOutputsSourcesFloor(private val graph: AppGraph) : () -> Long {
    override fun invoke(): Long = graph.albumFreeFloor()
}
