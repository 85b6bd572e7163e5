package video.pose.app.ui

import video.pose.core.projection.RiderViewPhase

/** The state the remote control shows. */
data class RemoteControlFacts(
    val selectedCameraIds: Set<String>,
    val canBegin: Boolean,
    val canEnd: Boolean,
    val canRetryEnd: Boolean,

    val phase: RiderViewPhase?,

    val observedFrame: Boolean,
    val frameFresh: Boolean,
)
