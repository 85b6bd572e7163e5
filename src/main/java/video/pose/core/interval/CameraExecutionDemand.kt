/*
 * Immutable value grouping an interval's status, planned anchors, nullable millisecond timings and
 * recovery state for one rider device and run key.
 */
package video.pose.core.interval

import video.pose.core.media.ReceiverCapabilities

/**
 * Receiver defaults to null, so callers may leave it out.
 */
data class CameraExecutionDemand(
    val key: RunKey,
    val riderDeviceId: String,
    val status: IntervalStatus,
    val plannedStart: TimeAnchor,
    val plannedEnd: TimeAnchor,
    val mappedBootId: String?,
    val plannedStartMs: Long?,
    val desiredEndMs: Long?,
    val boundaryUncertaintyMs: Long?,
    val timeMappingPending: Boolean,
    val firstValidFrameMs: Long?,
    val intervalRevision: Long,
    val recoveryAttempts: Int,
    val recoveryRestartPending: Boolean,
    val receiver: ReceiverCapabilities? = null,
)
