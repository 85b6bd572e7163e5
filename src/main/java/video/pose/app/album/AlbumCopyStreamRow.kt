package video.pose.app.album

/**
 * One stream held by an owner's copy of a run on a given camera.
 */
data class AlbumCopyStreamRow(
    val owner: String,
    val cameraId: String,
    val streamId: String,
    val sessionId: String,
    val runId: String,
)
