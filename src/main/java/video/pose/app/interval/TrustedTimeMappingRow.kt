/*
 * Holds one camera-minus-source clock offset for a source device and boot, with its uncertainty.
 */
package video.pose.app.interval

data class TrustedTimeMappingRow(
    val sourceDeviceId: String,
    val sourceBootId: String,
    val cameraBootId: String,
    val cameraMinusSourceMs: Long,
    val uncertaintyMs: Long,
    val measuredAtCameraElapsedMs: Long?,
)
