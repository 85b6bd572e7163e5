/*
 * Passes each state update to onUpdate, but only while the graph is open.
 */
package video.pose.app.control

import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject

private class EnsureReceiving(
    private val graph: ControlStateGraph,
    private val onUpdate: suspend (StateObject, StateDelivery) -> Unit,
) {
    suspend fun invoke(update: StateObject, delivery: StateDelivery) {
        // Once closed is set, updates are dropped silently, with nothing queued or reported.
        if (
            !graph.closed.get()
        ) {
            ControlStateGraph.owned(graph.scope) {
                onUpdate(update, delivery)
            }
        }
    }
}
