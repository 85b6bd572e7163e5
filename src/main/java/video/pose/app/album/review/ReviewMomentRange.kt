package video.pose.app.album.review

/** Time range in microseconds within one stream. */
data class ReviewMomentRange(
    val streamId: String,
    val fromUs: Long,
    val toUs: Long,
)
