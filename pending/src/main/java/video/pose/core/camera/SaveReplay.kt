/*
 * Cuts a clip ending at endLocal from a replay buffer recorder, stores the cut's start and path on
 * the active capture, logs it and applies a recorder-stopped event. Any other failure becomes the
 * view's reason and is reported as a recorder failure.
 */
package video.pose.core.camera

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import video.pose.core.capture.CaptureEvent
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.model.Capture

private suspend fun CameraCore.saveReplay(
    recorder: ReplayBufferRecorder,
    endLocal: Long,
    seconds: Int,
    path: String,
    capture: Capture
) {
    try {
        val cut = recorder.cut(endLocal, seconds, path)
        _view.update { it.copy(reason = null) }
        updateActiveCapture(capture.captureId) { it.copy(startLocal = cut.startLocal, path = cut.path) }
        // The logged seconds divide the span by 1,000 with truncation, so a span of 7,500 gives 7.
        log.log(
            EventType.REPLAY_SAVED, capture.sessionId, cameraId, capture.runId, capture.captureId,
            data = kv(
                "bytes" to cut.byteSize,
                "startLocal" to cut.startLocal,
                "endLocal" to cut.endLocal,
                "seconds" to (cut.endLocal - cut.startLocal) / 1_000
            )
        )
        apply(CaptureEvent.RecorderStopped(capture.captureId, cut.endLocal, cut.path, cut.byteSize))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being reported as a
        // recorder failure.
        throw e
    } catch (e: Exception) {
        val reason = e.message ?: "replay cut failed"
        _view.update { it.copy(reason = reason) }
        onRecorderFailed(capture.captureId, reason, null)
    }
}
