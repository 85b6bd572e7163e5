/*
 * Supplies the graph's current recording key action as a plain function.
 */
package video.pose.app

import video.pose.app.ui.RecordingKeyAction

internal class RecordingKeysIntent(private val graph: AppGraph) : () -> RecordingKeyAction {
    override fun invoke(): RecordingKeyAction = graph.recordingKeyIntent()
}
