package video.pose.app.album.review

data class ReviewChannelScope(
    val principal: ReviewPrincipal,
    val channelId: String,
    val generation: Long,
    val selectionEpoch: Long,
) {
    /**
     * The 2^53 upper bound keeps generation exact when held as a double.
     */
    init {
        // generation must lie in [1, 2^53); selectionEpoch must be non-negative
        require(channelId.reviewId() && generation in 1 until 9_007_199_254_740_992L && selectionEpoch >= 0)
    }
}
