/*
 * Stops a camera, validating its fields at construction time.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class StopCamera(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    val cameraRevisionSeen: Long
) : IntervalCommand {
    // Kept out of the primary constructor, so equals/hashCode/toString/copy ignore it
    override val runId: String? = null

    init {
        // A blank value in any of the four ids makes require throw IllegalArgumentException.
        require(commandId.isNotBlank() && issuerDeviceId.isNotBlank() &&
            cameraId.isNotBlank() && sessionId.isNotBlank())
        // Zero passes; only a negative revision is rejected.
        require(cameraRevisionSeen >= 0L)
    }
}
