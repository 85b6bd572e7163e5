/*
 * Collects planner status and revokes the graph's recording encoder lease with reason
 * "measurement" on each WARMING stage; other stages do nothing.
 */
package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.media.CapturePlans

internal class AppGraphObserveMeasurementCollector(
    private val graph: AppGraph,
) : FlowCollector<CapturePlans.Status> {
    override suspend fun emit(value: CapturePlans.Status) {
        if (value.stage == CapturePlans.Stage.WARMING) {
            graph.recordingPriority.encoderLease.revoke("measurement")
        }
    }
}
