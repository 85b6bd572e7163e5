package video.pose.app.album

/** Stored form of a review mark, keyed by owner, session, run and mark id. */
data class ClipReviewMarkRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val id: String,
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val text: String,
)
