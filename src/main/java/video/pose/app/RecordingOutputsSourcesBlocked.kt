/*
 * Supplies the graph's recordingOutputsBlocked flag as a Boolean function for sources.
 */
package video.pose.app

internal class RecordingOutputsSourcesBlocked(private val graph: AppGraph) : () -> Boolean {
    override fun invoke(): Boolean = graph.recordingOutputsBlocked()
}
