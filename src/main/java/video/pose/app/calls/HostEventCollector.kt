/*
 * Passes each collected host event to onHostEvent, and the collector waits for it.
 */
package video.pose.app.calls

import kotlinx.coroutines.flow.FlowCollector

private class HostEventCollector(
    private val controller: CallController,
) : FlowCollector<CallHostEvent> {
    override suspend fun emit(value: CallHostEvent) = controller.onHostEvent(value)
}
