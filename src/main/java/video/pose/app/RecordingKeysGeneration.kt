/*
 * Supplies the graph's recording key generation as a Long function.
 */
package video.pose.app

internal class RecordingKeysGeneration(private val graph: AppGraph) : () -> Long {
    override fun invoke(): Long = graph.recordingKeyGeneration()
}
