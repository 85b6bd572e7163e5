/*
 * Holds one camera's reported status as a serializable record: capture state, run and capture
 * identifiers, power, storage, thermal readings, applied settings and an optional recording
 * observation.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding needs cameraLabel, captureState and localTime, which have no defaults; any other absent
 * field takes its default.
 */
@Serializable
data class CameraStatusPayload(
    val cameraLabel: String,
    val captureState: String,
    val activeRunId: String? = null,
    val activeCaptureId: String? = null,
    val recordingElapsedMs: Long? = null,
    val armedRunId: String? = null,
    val batteryPercent: Int? = null,
    val storageFreeBytes: Long? = null,
    val thermal: String? = null,
    val unsyncedCaptureCount: Int = 0,
    val lastFinalizedRunId: String? = null,
    val lastStopReason: String? = null,
    val lanAvailable: Boolean = false,
    val localTime: Long,
    val captureMode: String = "RUN",
    val bufferSeconds: Int = 0,
    val ringHorizonSeconds: Int = 0,
    val preset: RecordingPreset? = null,
    val powerState: String = "STANDBY",
    val batteryTemperatureC: Float? = null,
    val charging: Boolean = false,
    val deviceModel: String? = null,
    val settings: CameraSettingsApplied? = null,
    val recordingObservation: video.pose.core.model.RecordingObservation? = null,
)
