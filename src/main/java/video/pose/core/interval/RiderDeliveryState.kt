/*
 * Lists the three states a queued Rider delivery can be in.
 */
package video.pose.core.interval

enum class RiderDeliveryState { PENDING, ACCEPTED, REJECTED }
