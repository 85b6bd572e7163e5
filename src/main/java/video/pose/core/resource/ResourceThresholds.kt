package video.pose.core.resource

/**
 * Storage, battery and throttling policy defaults.
 */
data class ResourceThresholds(
    val warnStorageBytes: Long = 5L * 1024 * 1024 * 1024,      // 5 GiB
    val refuseNewRecordingBytes: Long = 2L * 1024 * 1024 * 1024, // 2 GiB
    val stopRecordingBytes: Long = 500L * 1024 * 1024,           // 500 MiB
    val lowBatteryPercent: Int = 10,
    val originalThrottleBpsWhileRecording: Long = 2L * 1024 * 1024, // 2 MiB/s
    /**
     * Battery pack temperature in degrees Celsius used as the cold-battery
     * threshold.
     */
    val coldBatteryCelsius: Float = 5f,
)
