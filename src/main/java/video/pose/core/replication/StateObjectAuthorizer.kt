/*
 * Decides whether an incoming object may be merged, given how it was delivered.
 */
package video.pose.core.replication

interface StateObjectAuthorizer {
    suspend fun canRead(update: StateObject, delivery: StateDelivery): Boolean
}
