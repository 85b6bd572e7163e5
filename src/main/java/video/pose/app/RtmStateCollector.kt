package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

// Every RTM connection state change republishes the realtime view.
internal class RtmStateCollector(private val graph: AppGraph) :
    FlowCollector<video.pose.app.control.RtmConnectionState> {
    /**
     * The emitted state is ignored; each change triggers exactly one republish.
     */
    override suspend fun emit(value: video.pose.app.control.RtmConnectionState) {
        graph.publishRealtime()
    }
}
