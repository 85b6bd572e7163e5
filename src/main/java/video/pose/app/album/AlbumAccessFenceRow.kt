package video.pose.app.album

/**
 * One camera's access fence as the store holds it: when access was
 * denied and affirmed for the owner, and under what each was recorded.
 */
data class AlbumAccessFenceRow(
    val owner: String,
    val cameraId: String,
    val deniedAt: Long?,
    val deniedUnder: String?,
    val affirmedAt: Long?,
    val affirmedUnder: String?,
)
