/*
 * Per-camera result; clip and coverageRevision come only from clip evidence on the current plan
 * revision.
 */
package video.pose.core.projection

data class RiderTargetView(
    val cameraId: String,
    val phase: RiderTargetPhase,
    val accepted: Boolean,
    val observedFrame: Boolean,
    val clip: ClipAvailability?,
    val cameraRevision: Long?,
    val intervalRevision: Long?,
    val coverageRevision: Long?,
)
