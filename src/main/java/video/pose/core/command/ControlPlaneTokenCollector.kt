/*
 * A flow collector that calls the plane's onTokenExpiring for each emitted value and ignores the
 * value.
 */
package video.pose.core.command

import kotlinx.coroutines.flow.FlowCollector

private class ControlPlaneTokenCollector(private val plane: ControlPlane) : FlowCollector<Long> { override suspend fun emit(value: Long) { plane.onTokenExpiring() } }
