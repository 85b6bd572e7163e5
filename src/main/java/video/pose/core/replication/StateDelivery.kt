/*
 * Pairs the authenticated sender of an update with the route it arrived by.
 */
package video.pose.core.replication

data class StateDelivery(
    val authenticatedSender: String,
    val route: StateRoute,
)
