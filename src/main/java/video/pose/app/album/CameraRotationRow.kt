package video.pose.app.album

/**
 * One camera's synced rotation for an [owner]: the absolute [rotation] chosen for [cameraId],
 * with [setAtMs] as the time it was set.
 */
data class CameraRotationRow(
    val owner: String,
    val cameraId: String,
    val rotation: Int,
    val setAtMs: Long,
)
