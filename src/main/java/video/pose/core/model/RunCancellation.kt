/*
 * Serializable record that a device cancelled a run in a session.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RunCancellation(
    val sessionId: String,
    val runId: String,
    val ownerDeviceId: String,
    val cancelledAt: Long,
) {
    /**
     * Construction, deserialization included, throws IllegalArgumentException for any blank id or
     * a negative time.
     */
    init {
        require(sessionId.isNotBlank() && runId.isNotBlank() && ownerDeviceId.isNotBlank())
        require(cancelledAt >= 0L)
    }
}
