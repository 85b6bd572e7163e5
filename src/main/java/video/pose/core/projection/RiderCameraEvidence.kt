/*
 * Optional per-camera evidence; RiderProjection checks each present part against the plan and
 * camera id.
 */
package video.pose.core.projection

import video.pose.core.interval.CameraState
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalExecution

data class RiderCameraEvidence(
    val beginResult: CommandRecord? = null,
    val execution: IntervalExecution? = null,
    val cameraState: CameraState? = null,
)
