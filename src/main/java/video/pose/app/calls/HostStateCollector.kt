/*
 * Passes each collected host state to the controller's onHostState, one at a time.
 */
package video.pose.app.calls

import kotlinx.coroutines.flow.FlowCollector

private class HostStateCollector(
    private val controller: CallController,
) : FlowCollector<CallHostState> {
    override suspend fun emit(value: CallHostState) = controller.onHostState(value)
}
