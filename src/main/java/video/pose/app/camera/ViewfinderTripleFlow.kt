/*
 * Presents a flow of viewfinder states as a flow of triples holding handle present, phase and
 * camera in use.
 */
package video.pose.app.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ViewfinderTripleFlow(
    private val source: Flow<CaptureController.ViewfinderState>,
) : Flow<Triple<Boolean, CaptureController.ViewfinderPhase, Boolean>> {
    /**
     * Each collect starts a fresh collection of the source and wraps the downstream collector, so
     * every state is mapped before it is emitted.
     */
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, CaptureController.ViewfinderPhase, Boolean>>) { source.collect(ViewfinderTripleCollector(collector)) }
}
