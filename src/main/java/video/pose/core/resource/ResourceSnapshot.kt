package video.pose.core.resource

import video.pose.core.model.ThermalState

/**
 * Null battery and storage mean no reading; defaults describe an idle, non-charging device with no
 * network.
 */
data class ResourceSnapshot(
    val batteryPercent: Int? = null,
    val isCharging: Boolean = false,
    val storageFreeBytes: Long? = null,
    val thermal: ThermalState = ThermalState.NOMINAL,
    val networkType: String = "none",
    val recordingActive: Boolean = false,
    /**
     * Battery pack temperature in degrees Celsius, or null when no reading
     * is available.
     */
    val batteryTemperatureC: Float? = null,
)
