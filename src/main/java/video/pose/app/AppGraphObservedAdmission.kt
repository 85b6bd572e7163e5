/*
 * Wraps another admission policy and returns its results unchanged, recording side effects on the
 * graph only for START requests. An admitted start with a selection stores the execution id and
 * the shortened distinct rider device ids of its members as lastStart, and marks admission timing.
 * An unavailable start stores its reason as lastRefusal.
 */
package video.pose.app

import video.pose.core.interval.CameraExecutionAdmission
import video.pose.core.interval.CameraExecutionAdmissionOperation
import video.pose.core.interval.CameraExecutionAdmissionRequest
import video.pose.core.interval.CameraExecutionAdmissionResult

class AppGraphObservedAdmission(
    private val policy: CameraExecutionAdmission,
    private val graph: AppGraph,
) : CameraExecutionAdmission {
    override fun microphoneAvailable(): Boolean = policy.microphoneAvailable()

    override fun evaluate(request: CameraExecutionAdmissionRequest): CameraExecutionAdmissionResult {
        val result = policy.evaluate(request)
        if (request.operation != CameraExecutionAdmissionOperation.START) return result
        if (result == CameraExecutionAdmissionResult.Admitted && request.selection != null) {
            // Members with no matching demand key are dropped by mapNotNull. If two demands share
            // a key, associate keeps the last one's rider device.
            val holdingBySubject = request.demand
                .associate { demand -> demand.key to demand.riderDeviceId }
            graph.lastStart = AppGraph.StartMembers(
                request.executionId,
                request.members
                    .mapNotNull(holdingBySubject::get)
                    .distinct()
                    .map(AppGraph.Companion::shortId),
            )
            // Admission timing is marked once per execution.
            if (graph.timedExecution != request.executionId) {
                graph.timedExecution = request.executionId
                graph.timings.mark("admitted")
            }
        } else if (result is CameraExecutionAdmissionResult.Unavailable) {
            graph.lastRefusal = "start not admitted: ${result.reason}"
        }
        return result
    }
}
