/*
 * Turns each Unit a flow emits into a controller sendAlive call.
 */
package video.pose.app.calls

import kotlinx.coroutines.flow.FlowCollector

private class AliveCollector(
    private val controller: CallController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = controller.sendAlive()
}
