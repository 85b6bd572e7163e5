package video.pose.core.album

/**
 * Pairs wall-clock and elapsed creation times with the boot they were read on.
 */
data class CameraDisplayAnchor(
    val displayCreatedWallEpochMs: Long,
    val displayCreatedElapsedMs: Long,
    val displayBootId: String,
)
