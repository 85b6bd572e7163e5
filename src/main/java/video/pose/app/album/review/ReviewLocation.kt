package video.pose.app.album.review

/** One download location; the URL deadline is on the elapsed clock. */
data class ReviewLocation(
    val assetId: String,
    val url: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val urlDeadlineElapsedMs: Long,
)
