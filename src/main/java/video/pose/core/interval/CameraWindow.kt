/*
 * Serializable value holding a boot id, planned start and end, desired end, and uncertainty.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class CameraWindow(
    val bootId: String,
    val plannedStartMs: Long,
    val plannedEndMs: Long,
    val desiredEndMs: Long,
    val uncertaintyMs: Long
)
