/*
 * Defines the closed set of side effects capture handling can emit: replies to start, stop and
 * replay-save requests, recorder start and stop, a max-duration timer, persistence, derived media,
 * and pausing or resuming bulk work.
 */
package video.pose.core.capture

import video.pose.core.model.Capture
import video.pose.core.protocol.ReplaySaveAckPayload
import video.pose.core.protocol.StartRunAckPayload
import video.pose.core.protocol.StopRunAckPayload

sealed interface CaptureEffect {
    data class ReplyStartAck(val requestMessageId: String, val ack: StartRunAckPayload) : CaptureEffect

    /**
     * Only this reply allows a null request message id, so a stop acknowledgement can be emitted
     * without an originating request.
     */
    data class ReplyStopAck(val requestMessageId: String?, val ack: StopRunAckPayload) : CaptureEffect

    data class ReplyReplayAck(val requestMessageId: String, val ack: ReplaySaveAckPayload) : CaptureEffect

    data class StartRecorder(val capture: Capture, val startAtLocal: Long?) : CaptureEffect

    data class StopRecorder(val captureId: String) : CaptureEffect

    data class SaveReplay(val capture: Capture, val endAtLocal: Long, val seconds: Int) : CaptureEffect

    data class ArmMaxDurationTimer(val captureId: String, val deadlineLocal: Long) : CaptureEffect

    /**
     * Names no capture id, unlike the timer arm effect.
     */
    data object CancelTimer : CaptureEffect

    data class PersistCapture(val capture: Capture) : CaptureEffect

    data class GenerateThumbnail(val capture: Capture) : CaptureEffect

    data class GenerateProxy(val capture: Capture) : CaptureEffect

    data object NotifyStatus : CaptureEffect

    data object PauseBulkWork : CaptureEffect

    data object ResumeBulkWork : CaptureEffect
}
