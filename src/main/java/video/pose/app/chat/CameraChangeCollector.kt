/*
 * Every emitted boolean, true or false, sends a "local change" request to the graph's camera
 * publisher, when one exists.
 */
package video.pose.app.chat

import kotlinx.coroutines.flow.FlowCollector

internal class CameraChangeCollector(private val graph: ChatGraph) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        graph.cameraPublisher?.request("local change")
    }
}
