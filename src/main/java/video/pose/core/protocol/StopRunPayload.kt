/*
 * Serializable request naming, only by runId, which run to stop.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StopRunPayload(
    val runId: String,
)
