/*
 * Defines the closed set of events a capture flow can receive: run commands such as arm, start,
 * beacon start, stop, disarm and replay save, recorder and post-processing outcomes, storage level
 * changes and session signals. Because the interface is sealed, a `when` over CaptureEvent can be
 * exhaustive, so adding a subtype forces every such `when` to handle it. The events only carry
 * data, and defaults let senders leave out sessionId and trigger.
 */
package video.pose.core.capture

import video.pose.core.protocol.RecordingPreset

sealed interface CaptureEvent {
    data object Paired : CaptureEvent
    data class ArmRun(
        val runId: String,
        val maxDurationMs: Long,
        val preset: RecordingPreset,
        val sessionId: String? = null,
    ) : CaptureEvent

    data class StartRun(
        val runId: String,
        val startAtLocal: Long?,
        val maxDurationMs: Long,
        val preset: RecordingPreset,
        val requestMessageId: String,
        val estimatedStartRiderTime: Long? = null,
        val trigger: String = "COMMAND",
        val sessionId: String? = null,
    ) : CaptureEvent

    /**
     * Unlike StartRun, runId may be null here, and no requestMessageId or start time is carried.
     */
    data class BeaconStart(
        val runId: String?,
        val maxDurationMs: Long,
        val preset: RecordingPreset,
        val sessionId: String? = null,
    ) : CaptureEvent

    /**
     * requestMessageId is nullable here, while StartRun and ReplaySave require one.
     */
    data class StopRun(
        val runId: String,
        val requestMessageId: String?,
        val reason: String? = null,
        val sessionId: String? = null,
    ) : CaptureEvent

    data class DisarmRun(
        val runId: String?,
        val sessionId: String? = null,
    ) : CaptureEvent

    data class SessionStatus(val sessionId: String, val active: Boolean) : CaptureEvent

    /**
     * Recorder and post-processing events refer to a captureId rather than a runId.
     */
    data class RecorderStarted(val captureId: String, val actualStartLocal: Long) : CaptureEvent
    data class RecorderStopped(
        val captureId: String,
        val endLocal: Long,
        val path: String,
        val byteSize: Long,
    ) : CaptureEvent

    data class RecorderFailed(
        val captureId: String,
        val reason: String,
        val partialPath: String? = null,
    ) : CaptureEvent

    data class ProxyReady(val captureId: String) : CaptureEvent
    data class ProxyFailed(val captureId: String, val reason: String) : CaptureEvent
    data class ThumbnailReady(val captureId: String) : CaptureEvent
    data class StartCancelled(val captureId: String) : CaptureEvent

    data object StorageLow : CaptureEvent
    data object StorageOk : CaptureEvent

    data class MaxDurationReached(val captureId: String) : CaptureEvent

    /**
     * Carries its own markId besides runId, and trigger defaults to "COMMAND" as in StartRun.
     */
    data class ReplaySave(
        val markId: String,
        val runId: String,
        val seconds: Int,
        val endAtLocal: Long,
        val requestMessageId: String,
        val trigger: String = "COMMAND",
        val sessionId: String? = null,
    ) : CaptureEvent

    data object Reset : CaptureEvent
    data object EndSession : CaptureEvent
}
