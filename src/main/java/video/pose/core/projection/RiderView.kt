/*
 * Rider-facing summary; failedCount includes refused targets, and remaining times are null once
 * the window has ended.
 */
package video.pose.core.projection

data class RiderView(
    val phase: RiderViewPhase,
    val targets: List<RiderTargetView>,
    val acceptedCount: Int,
    val observedFrameCount: Int,
    val failedCount: Int,
    val remainingCountdownMs: Long?,
    val remainingWindowMs: Long?,
    val timeUncertaintyMs: Long,
)
