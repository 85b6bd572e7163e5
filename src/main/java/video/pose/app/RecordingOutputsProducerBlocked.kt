/*
 * Supplies the same recordingOutputsBlocked flag that the engine supplier reads.
 */
package video.pose.app

internal class RecordingOutputsProducerBlocked(private val graph: AppGraph) : () -> Boolean {
    override fun invoke(): Boolean = graph.recordingOutputsBlocked()
}
