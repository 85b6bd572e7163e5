package video.pose.core.resource

import video.pose.core.model.ThermalState

/**
 * Pure function: resource/thermal snapshot (+ thresholds) → [ResourcePolicy].
 *
 *  - Proxy generation is not allowed while recording (`allowProxyGeneration=false`).
 *  - At severe thermal, proxy and original work stop; at critical thermal, new recordings are refused.
 *  - `mustStopRecording` lets a running capture be closed cleanly on low storage.
 *
 * This function only *decides*, so it stays trivially unit-testable.
 */
object ResourcePolicyEngine {
    fun evaluate(
        s: ResourceSnapshot,
        t: ResourceThresholds = ResourceThresholds(),
    ): ResourcePolicy {
        val warnings = mutableListOf<String>()

        // Unknown free space (null) counts as not low, so storage never blocks recording or forces
        // a stop.
        val storageLow = s.storageFreeBytes != null && s.storageFreeBytes < t.refuseNewRecordingBytes
        if (s.storageFreeBytes != null && s.storageFreeBytes < t.warnStorageBytes) {
            // Integer division in GiB truncates: 1.5 GiB free shows as "1 GB free", and under 1
            // GiB shows 0.
            warnings += "Storage low (${s.storageFreeBytes / (1024 * 1024 * 1024)} GB free)"
        }

        val batteryLow = s.batteryPercent != null &&
            s.batteryPercent < t.lowBatteryPercent &&
            !s.isCharging
        if (batteryLow) warnings += "Battery low (${s.batteryPercent}%)"
        if (s.batteryTemperatureC != null && s.batteryTemperatureC < t.coldBatteryCelsius) {
            warnings += "Battery cold (${s.batteryTemperatureC} °C)"
        }
        // Thermal checks compare enum declaration order, so each level also covers every hotter
        // one.
        if (s.thermal >= ThermalState.SERIOUS) warnings += "Device hot (${s.thermal})"

        val severe = s.thermal >= ThermalState.SEVERE
        val critical = s.thermal >= ThermalState.CRITICAL

        val allowNew = !storageLow && !critical
        // Low storage is checked first, so it sets the reason code when thermal is also critical.
        val refuseReason = when {
            storageLow -> "LOW_STORAGE"
            critical -> "CAMERA_ERROR"
            else -> null
        }

        // Set from free space alone, even when no recording is active.
        val mustStop = s.storageFreeBytes != null && s.storageFreeBytes < t.stopRecordingBytes

        // Never run proxy work while a capture is live or at severe thermal.
        val allowProxy = !severe && !s.recordingActive
        // Original transfer only when not (severe thermal or low battery w/o charger).
        val allowOriginal = !(severe || (batteryLow && !s.isCharging))

        val throttle = if (s.recordingActive) t.originalThrottleBpsWhileRecording else null

        return ResourcePolicy(
            allowNewRecording = allowNew,
            refuseReason = refuseReason,
            mustStopRecording = mustStop,
            allowProxyGeneration = allowProxy,
            allowOriginalTransfer = allowOriginal,
            originalTransferBpsCap = throttle,
            storageLow = storageLow,
            batteryLow = batteryLow,
            warnings = warnings,
        )
    }
}
