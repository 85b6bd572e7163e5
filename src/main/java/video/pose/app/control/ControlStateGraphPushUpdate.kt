package video.pose.app.control

import video.pose.core.replication.StateObject
import video.pose.core.replication.StateReplicator

/**
 * Pushes a [StateObject] through [StateReplicator] and returns the push result.
 *
 * @param update [StateObject] to push
 * @return [StateReplicator.PushResult] returned by the replicator
 * @see StateReplicator.push
 */


internal suspend fun ControlStateGraph.pushUpdate(update: StateObject): StateReplicator.PushResult =
    replicator.push(update)
