/*
 * A flow collector that passes each emitted RealtimeLink to the plane's onLink.
 */
package video.pose.core.command

import kotlinx.coroutines.flow.FlowCollector

private class ControlPlaneLinkCollector(private val plane: ControlPlane) : FlowCollector<RealtimeLink> { override suspend fun emit(value: RealtimeLink) { plane.onLink(value) } }
