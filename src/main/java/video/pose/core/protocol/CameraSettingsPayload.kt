/*
 * Serializable camera settings whose fields all default to null, so a payload may carry any subset
 * of them.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CameraSettingsPayload(
    val zoom: Float? = null,
    val focusX: Float? = null,
    val focusY: Float? = null,
    val focusLock: Boolean? = null,
    val torch: Boolean? = null,
    val aeLock: Boolean? = null,
    val exposureBias: Int? = null
)
