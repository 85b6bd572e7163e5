/*
 * Adapts a Boolean collector to entry views, forwarding only each view's cameraIdle flag, one emit
 * per view.
 */
package video.pose.app.ui

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.AppGraph

internal class CameraIdleCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<AppGraph.EntryView> {
    override suspend fun emit(value: AppGraph.EntryView) {
        collector.emit(value.cameraIdle)
    }
}
