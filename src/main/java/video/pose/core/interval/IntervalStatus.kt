/*
 * Serializable enumeration of the status values an interval can carry.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
enum class IntervalStatus {
    PENDING_TIME,
    ACCEPTED,
    CANCELLED,
    ENDED,
    EXPIRED,
    INTERRUPTED,
    FAILED,
}
