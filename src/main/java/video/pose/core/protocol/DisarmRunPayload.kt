/*
 * Serializable payload whose only field is the runId string.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DisarmRunPayload(
    val runId: String,
)
