package video.pose.core.album

/**
 * Identifies one camera's contribution to a run.
 */
data class RiderContributionKey(
    val run: AlbumRunId,
    val cameraId: String,
)
