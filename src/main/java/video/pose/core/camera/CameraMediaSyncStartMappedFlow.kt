/*
 * Turns a flow of camera views into a flow of capture state, active run id and last finalized run
 * id triples.
 */
package video.pose.core.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import video.pose.core.model.CaptureState

class CameraMediaSyncStartMappedFlow(
    private val upstream: Flow<CameraView>,
) : Flow<Triple<CaptureState, String?, String?>> {
    override suspend fun collect(collector: FlowCollector<Triple<CaptureState, String?, String?>>) {
        // Each collect call starts its own upstream collection and maps every view as it arrives.
        upstream.collect(CameraMediaSyncStartMapCollector(collector))
    }
}
