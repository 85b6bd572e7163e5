/*
 * Holds one camera capture's serializable record: session, run, camera, state, local timestamps,
 * limits, preset, output path and error or stop details.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable
import video.pose.core.protocol.RecordingPreset

/**
 * Decoding may omit any field that has a default; fields without one, such as runNumber,
 * maxDurationMs and preset, must be present.
 */
@Serializable
data class Capture(
    val captureId: String,
    val sessionId: String,
    val runId: String?,
    val runNumber: Int,
    val cameraId: String,
    val cameraLabel: String,
    val state: CaptureState,
    val createdAt: Long,
    val requestedStartLocalTime: Long? = null,
    val captureStartedLocalTime: Long? = null,
    val captureEndedLocalTime: Long? = null,
    val durationMs: Long? = null,
    val maxDurationMs: Long,
    val preset: RecordingPreset,
    val originalPath: String? = null,
    val errorMessage: String? = null,
    val recovered: Boolean = false,
    val clockOffsetMsAtStart: Long? = null,
    val kind: CaptureKind = CaptureKind.RUN,
    val trigger: String = "COMMAND",
    val stopReason: String? = null,
    val deletedAt: Long? = null,
)
