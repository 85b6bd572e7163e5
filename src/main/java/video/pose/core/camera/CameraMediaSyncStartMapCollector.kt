package video.pose.core.camera

import kotlinx.coroutines.flow.FlowCollector

import video.pose.core.model.CaptureState

/**
 * Maps each camera view to its capture state, the active capture's run id and the last
 * finalized run id.
 */
class CameraMediaSyncStartMapCollector(
    private val downstream: FlowCollector<Triple<CaptureState, String?, String?>>,
) : FlowCollector<CameraView> {
    override suspend fun emit(value: CameraView) {
        // Only these three fields are forwarded, and repeated equal triples are not filtered here.
        downstream.emit(Triple(value.state, value.machine.activeCapture?.runId, value.lastFinalizedRunId))
    }
}
