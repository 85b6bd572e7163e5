package video.pose.app.album.review

/** A reviewable run video with its origin, creation time and contributions. */
data class ReviewVideo(
    val key: ReviewRunKey,
    val origin: ReviewOrigin,
    val createdWallEpochMs: Long?,
    val dateQuality: String,
    val detailOverflow: Boolean,
    val contributions: List<ReviewContribution>,
)
