/*
 * Maps each incoming viewfinder state to a triple of handle present, phase and camera in use, then
 * forwards it downstream.
 */
package video.pose.app.camera

import kotlinx.coroutines.flow.FlowCollector

class ViewfinderTripleCollector<T>(
    private val collector: FlowCollector<Triple<Boolean, CaptureController.ViewfinderPhase, Boolean>>,
) : FlowCollector<T> {
    /**
     * Every value must be a ViewfinderState or the cast throws, and a null handle becomes false.
     */
    override suspend fun emit(value: T) { val state = value as CaptureController.ViewfinderState; collector.emit(Triple(state.handle != null, state.phase, state.cameraInUse)) }
}
