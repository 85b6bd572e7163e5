package video.pose.app.album.review

/** Continuation for the next page of a review list. */
class ReviewListCursor internal constructor(
    internal val scope: ReviewChannelScope,
    internal val snapshot: Long,
    internal val wire: String,
)
