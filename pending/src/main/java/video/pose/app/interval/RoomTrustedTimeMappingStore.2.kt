package video.pose.app.interval

import video.pose.core.interval.TrustedTimeMapping

/**
 * Field-for-field copy; keep in step with toRow so a stored mapping reads back unchanged.
 */
internal fun TrustedTimeMappingRow.toMapping(): TrustedTimeMapping =
    TrustedTimeMapping(
        sourceDeviceId = sourceDeviceId,
        sourceBootId = sourceBootId,
        cameraBootId = cameraBootId,
        cameraMinusSourceMs = cameraMinusSourceMs,
        uncertaintyMs = uncertaintyMs,
        measuredAtCameraElapsedMs = measuredAtCameraElapsedMs,
    )

/**
 * Inverse of toMapping; a new field must be added to both.
 */
internal fun TrustedTimeMapping.toRow(): TrustedTimeMappingRow =
    TrustedTimeMappingRow(
        sourceDeviceId = sourceDeviceId,
        sourceBootId = sourceBootId,
        cameraBootId = cameraBootId,
        cameraMinusSourceMs = cameraMinusSourceMs,
        uncertaintyMs = uncertaintyMs,
        measuredAtCameraElapsedMs = measuredAtCameraElapsedMs,
    )
