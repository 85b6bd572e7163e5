/*
 * Immutable plan for one rider run, keyed by camera id; clock trust defaults to true and both
 * camera sets default to empty.
 */
package video.pose.core.album

data class LocalRiderPlan(
    val riderDeviceId: String,
    val sessionId: String,
    val runId: String,
    val createdWallEpochMs: Long,
    val clockTrusted: Boolean = true,
    val cameras: Map<String, LocalPlanStatus>,
    val confirmedNoVideoCameras: Set<String> = emptySet(),
    val videoObservedCameras: Set<String> = emptySet(),
)
