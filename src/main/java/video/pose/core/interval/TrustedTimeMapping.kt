package video.pose.core.interval

/**
 * Maps a source device's clock (for a given boot) into the camera's elapsed-time
 * domain for a given camera boot, with the measured uncertainty.
 */
data class TrustedTimeMapping(
    val sourceDeviceId: String,
    val sourceBootId: String,
    val cameraBootId: String,
    val cameraMinusSourceMs: Long,
    val uncertaintyMs: Long,
    val measuredAtCameraElapsedMs: Long? = null,
) {
    init {
        require(sourceDeviceId.isNotBlank() && sourceBootId.isNotBlank() && cameraBootId.isNotBlank())
        // Zero uncertainty is allowed; negative values are rejected, as are negative measurement
        // times.
        require(uncertaintyMs >= 0)
        require(measuredAtCameraElapsedMs == null || measuredAtCameraElapsedMs >= 0)
    }
}
