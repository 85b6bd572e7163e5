package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Request to save a replay clip of [seconds] length, ending at the given rider and camera times.
 */
@Serializable
data class ReplaySavePayload(
    val markId: String,
    val runId: String,
    val seconds: Int,
    val endAtRiderTime: Long,
    val endAtCameraTime: Long,
)
