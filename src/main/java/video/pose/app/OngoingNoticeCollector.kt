package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

import video.pose.app.service.OngoingNotice

// Forwards each emitted call state to the ongoing notice.
internal class OngoingNoticeCollector(private val graph: AppGraph) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Called once per emitted value; repeated values are forwarded too, not filtered.
        OngoingNotice.call(graph.app, value)
    }
}
