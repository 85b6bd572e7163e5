/*
 * Serializable record of camera controls: zoom and its bounds, focus and exposure locks, exposure
 * bias range and step, torch, and front-camera flags.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input decode as null instead of failing
 * deserialization.
 */
@Serializable
data class CameraSettingsApplied(
    val zoom: Float? = null,
    val zoomMin: Float? = null,
    val zoomMax: Float? = null,
    val focusLock: Boolean? = null,
    val focusState: String? = null,
    val torch: Boolean? = null,
    val torchAvailable: Boolean? = null,
    val aeLock: Boolean? = null,
    val exposureBias: Int? = null,
    val exposureMin: Int? = null,
    val exposureMax: Int? = null,
    val exposureStep: Float? = null,
    val front: Boolean? = null,
    val hasFront: Boolean? = null
)
