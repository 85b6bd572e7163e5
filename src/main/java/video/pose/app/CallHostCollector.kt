package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

/** A call that takes the audio takes this phone's camera viewfinder with it; the call's end gives it back. */
internal class CallHostCollector(private val graph: AppGraph) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val controller = graph.existingCaptureController() ?: return
        if (value) controller.yieldViewfinderToCall() else controller.resumeViewfinderAfterCall()
    }
}
