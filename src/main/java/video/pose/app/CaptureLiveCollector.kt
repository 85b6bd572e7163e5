package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

// Each tick republishes the live state of the given capture controller.
internal class CaptureLiveCollector(
    private val graph: AppGraph,
    private val controller:
        video.pose.app.camera.CaptureController,
) : FlowCollector<Unit> {
    /**
     * The tick value carries nothing; the controller fixed at construction is always published.
     */
    override suspend fun emit(value: Unit) {
        graph.publishCaptureLive(controller)
    }
}
