/*
 * Supplies the graph's recordingOutputsBlocked flag as a Boolean function.
 */
package video.pose.app

internal class RecordingOutputsEngineBlocked(private val graph: AppGraph) : () -> Boolean {
    override fun invoke(): Boolean = graph.recordingOutputsBlocked()
}
