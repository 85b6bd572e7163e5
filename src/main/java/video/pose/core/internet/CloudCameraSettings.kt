/*
 * Serializable cloud copy of camera settings that adds a change timestamp to the protocol payload
 * fields. of() builds it from a payload plus timestamp, and payload() converts back without the
 * timestamp. A null field means that setting is absent.
 */
package video.pose.core.internet

import kotlinx.serialization.Serializable
import video.pose.core.protocol.CameraSettingsPayload

@Serializable
data class CloudCameraSettings(
    val changedAt: Long,
    val zoom: Float? = null,
    val focusX: Float? = null,
    val focusY: Float? = null,
    val focusLock: Boolean? = null,
) {
    /**
     * Arguments are positional, so their order must match the CameraSettingsPayload constructor's
     * parameter order.
     */
    fun payload(): CameraSettingsPayload = CameraSettingsPayload(zoom, focusX, focusY, focusLock)

    companion object {
        fun of(payload: CameraSettingsPayload, changedAt: Long): CloudCameraSettings =
            CloudCameraSettings(
                changedAt = changedAt,
                zoom = payload.zoom,
                focusX = payload.focusX,
                focusY = payload.focusY,
                focusLock = payload.focusLock,
            )
    }
}
