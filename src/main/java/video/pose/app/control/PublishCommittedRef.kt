/*
 * Binds a ControlStateGraph so publishCommitted can be invoked with just a key.
 */
package video.pose.app.control

import video.pose.core.replication.StateObjectKey

private class PublishCommittedRef(
    private val receiver: ControlStateGraph,
) {
    suspend fun invoke(key: StateObjectKey) = receiver.publishCommitted(key)
}
