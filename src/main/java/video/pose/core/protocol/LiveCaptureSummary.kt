/*
 * Serializable snapshot of a live capture's state and timing.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LiveCaptureSummary(
    val captureId: String,
    val runId: String?,
    val runNumber: Int,
    val sessionId: String? = null,
    val captureState: String,
    val requestedStartLocalTime: Long? = null,
    val captureStartedLocalTime: Long? = null
)
