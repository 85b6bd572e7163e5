/*
 * Hands one incoming update with its delivery to the graph's replicator and returns the merge
 * result, which may be null.
 */
package video.pose.app.control

import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject

private class Merge(
    private val graph: ControlStateGraph,
    private val update: StateObject,
    private val delivery: StateDelivery,
) {
    suspend fun invoke(): MergeResult? =
        graph.replicator.onIncoming(update, delivery)
}
