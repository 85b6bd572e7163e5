package video.pose.app.album

/** A clip's standing as the recording's reviewer left it. */
data class ClipReview(
    val favorite: Boolean = false,
    /** What the recording was found to show. */
    val note: String = "",
    /** What was, or should be, done about it, kept apart from [note]. */
    val action: String = "",
    val marks: List<ClipReviewMark> = emptyList(),
)
