/*
 * Pairs a camera ID with a session and run in one immutable value.
 */
package video.pose.app.interval

data class RiderPlanTargetRow(
    val sessionId: String,
    val runId: String,
    val cameraId: String,
)
