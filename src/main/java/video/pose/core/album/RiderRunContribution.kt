package video.pose.core.album

/**
 * Per-camera truth inside a run.
 */
data class RiderRunContribution(
    val cameraId: String,
    val state: RiderRunState,
)
