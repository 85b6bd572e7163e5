/*
 * Supplies the graph's openForRecordingKey result as a Boolean function.
 */
package video.pose.app

internal class RecordingKeysOpenForRecording(private val graph: AppGraph) : () -> Boolean {
    override fun invoke(): Boolean = graph.openForRecordingKey()
}
