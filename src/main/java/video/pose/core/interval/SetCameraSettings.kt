/*
 * Carries an interval command that turns audio on or off for one camera in a session; it never
 * carries a run id.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class SetCameraSettings(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    val audioEnabled: Boolean,
) : IntervalCommand {
    init {
        // Construction fails with IllegalArgumentException if any of the four identifiers is empty
        // or only whitespace.
        require(commandId.isNotBlank() && issuerDeviceId.isNotBlank() && cameraId.isNotBlank() && sessionId.isNotBlank())
    }
    /** Camera settings are not tied to a recording run. */
    override val runId: String? get() = null
}
