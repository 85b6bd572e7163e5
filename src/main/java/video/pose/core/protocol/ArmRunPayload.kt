/*
 * Serializable run message with a run id, a maximum duration in milliseconds and an optional
 * preset that defaults to null.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ArmRunPayload(
    val runId: String,
    val maxDurationMs: Long,
    val preset: RecordingPreset? = null,
)
