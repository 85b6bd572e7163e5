package video.pose.app.album.review

/** Identifies one camera's video of a run. */
data class ReviewVideoKey(val run: ReviewRunKey, val cameraId: String) {
    /**
     * ReviewRunKey validates its own ids, so only cameraId is checked here.
     */
    init { require(reviewId(cameraId)) }
}
