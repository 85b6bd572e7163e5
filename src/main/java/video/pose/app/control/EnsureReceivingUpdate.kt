/*
 * Binds one update and its delivery to a handler so the call can run later with no arguments.
 */
package video.pose.app.control

import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject

private class EnsureReceivingUpdate(
    private val onUpdate: suspend (StateObject, StateDelivery) -> Unit,
    private val update: StateObject,
    private val delivery: StateDelivery,
) {
    suspend fun invoke() =
        onUpdate(update, delivery)
}
