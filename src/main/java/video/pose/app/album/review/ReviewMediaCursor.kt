package video.pose.app.album.review

/** Continuation for the next media manifest page of one output. */
class ReviewMediaCursor internal constructor(
    val output: ReviewOutputBinding,
    internal val wire: String,
)
