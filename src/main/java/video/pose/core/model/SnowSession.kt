/*
 * Holds one serializable session record: who owns it, when it started and ended, its lifecycle
 * state, run bookkeeping and capture settings. Only the session id, rider device id, title and
 * start time lack defaults, so a new session needs just those four values.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable
import video.pose.core.protocol.RecordingPreset

@Serializable
data class SnowSession(
    val sessionId: String,
    val riderDeviceId: String,
    val title: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val state: SessionState = SessionState.ACTIVE,
    val nextRunNumber: Int = 1,
    val armedRunId: String? = null,
    val currentRunId: String? = null,
    val defaultMaxDurationMs: Long = DEFAULT_MAX_DURATION_MS,
    val preset: RecordingPreset = RecordingPreset.DEFAULT,
    val captureMode: CaptureMode = CaptureMode.RUN,
    val replaySeconds: Int = 30,
    val preRollSeconds: Int = 0,
    val profile: CaptureProfile = CaptureProfile.BATTERY_SAVER,
    val beaconKey: String? = null,
    val autoRecordOnBeacon: Boolean = false,
    val cameraPreset: RecordingPreset? = null,
) {
    companion object {
        /**
         * Default for defaultMaxDurationMs: 45_000 milliseconds, which is 45 seconds.
         */
        const val DEFAULT_MAX_DURATION_MS = 45_000L
    }
}
