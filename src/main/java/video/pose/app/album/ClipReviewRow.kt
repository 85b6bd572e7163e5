package video.pose.app.album

/** Stored form of a recording's review. */
data class ClipReviewRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val favorite: Boolean,
    val note: String,
    val action: String,
)
