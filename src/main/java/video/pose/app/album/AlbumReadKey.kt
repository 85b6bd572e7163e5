package video.pose.app.album

/**
 * What one album read exists to serve, as typed identity. It is an admission key, never a
 * rendered view key filtered later.
 */
data class AlbumReadKey(
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
)
