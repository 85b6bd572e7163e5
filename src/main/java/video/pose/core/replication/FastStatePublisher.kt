/*
 * Sends state updates two ways and registers a suspending handler for incoming updates with their
 * delivery.
 */
package video.pose.core.replication

interface FastStatePublisher {
    suspend fun publishLocal(update: StateObject)
    suspend fun publishRtm(update: StateObject)
    suspend fun ensureReceiving(onUpdate: suspend (StateObject, StateDelivery) -> Unit)
}
