package video.pose.app.album

/** One walk row, plain data. */
data class AlbumWalkRow(
    val owner: String,
    val allocated: Long,
    val applied: Long,
)
