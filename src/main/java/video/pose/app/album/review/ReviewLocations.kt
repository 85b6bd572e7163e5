package video.pose.app.album.review

/** All download locations for one run output. */
data class ReviewLocations(
    val output: ReviewOutputBinding,
    val outputVersion: String,
    val assets: List<ReviewLocation>,
)
