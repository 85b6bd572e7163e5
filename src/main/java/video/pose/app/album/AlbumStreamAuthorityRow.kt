package video.pose.app.album

/** One stream authority row, plain data. */
data class AlbumStreamAuthorityRow(
    val owner: String,
    val cameraId: String,
    val streamId: String,
    val epoch: Long,
    val vetoed: Boolean,
)
