package video.pose.core.sync

import video.pose.core.nearby.PeerConnectionState

/** The scheduler's view of one peer. Plain data. */
data class PeerSnapshot(
    val cameraId: String,
    val connectionState: PeerConnectionState,
    /** Estimated bandwidth; null when unknown. */
    val estimatedBandwidthBps: Long? = null,
)
