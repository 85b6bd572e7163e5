package video.pose.app.album.review

/** Identity of one run: rider, session and run id, each a valid review id. */
data class ReviewRunKey(val riderId: String, val sessionId: String, val runId: String) {
    init {
        // Throws IllegalArgumentException if any of the three ids fails reviewId.
        require(reviewId(riderId) && reviewId(sessionId) && reviewId(runId))
    }
}
