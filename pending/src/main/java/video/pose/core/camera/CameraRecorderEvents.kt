/*
 * Forwards one capture's recorder callbacks into the camera core: each callback launches a
 * coroutine on the core's scope that logs and applies the matching CaptureEvent, or hands failures
 * to the core's failure handler. Stopping also clears the core's recorder handle under its mutex
 * first.
 */
package video.pose.core.camera

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import video.pose.core.capture.CaptureEvent
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.model.Capture

/**
 * Adapter that translates Recorder lifecycle callbacks into CaptureEvents.
 */
internal class CameraRecorderEvents(
    private val core: CameraCore,
    private val capture: Capture,
    private val startAtLocal: Long?,
) : Recorder.Events {

    override fun onStarted(actualStartLocal: Long) {
        core.scope.launch {
            // Logs the explicit start time if one was given, else the capture's requested start
            // time.
            core.log.log(EventType.RECORD_STARTED, capture.sessionId, core.cameraId, capture.runId, capture.captureId, data = kv(
                "actualStart" to actualStartLocal,
                "requested" to (startAtLocal ?: capture.requestedStartLocalTime),
            ))
            core.apply(
                CaptureEvent.RecorderStarted(
                    captureId = capture.captureId,
                    actualStartTimeLocal = actualStartLocal,
                )
            )
        }
    }

    override fun onStopped(path: String, byteSize: Long, endLocal: Long) {
        core.scope.launch {
            core.mutex.withLock {
                // Clears the handle only if it still belongs to this capture, leaving one set for
                // another capture; holding the mutex makes the check and the clear one step.
                if (core.recorderHandle?.captureId == capture.captureId) {
                    core.recorderHandle = null
                }
            }
            core.log.log(EventType.RECORD_STOPPED, capture.sessionId, core.cameraId, capture.runId, capture.captureId, data = kv(
                "bytes" to byteSize,
            ))
            core.apply(
                CaptureEvent.RecorderStopped(
                    captureId = capture.captureId,
                    endTimeLocal = endLocal,
                    storagePath = path,
                    byteSize = byteSize,
                )
            )
        }
    }

    override fun onFailed(reason: String, partialPath: String?) {
        core.scope.launch {
            core.onRecorderFailed(capture.captureId, reason, partialPath)
        }
    }
}
