package video.pose.app.album

/**
 * A moment marked in a recording's review, kept as an instant on its source stream.
 */
data class ClipReviewMark(
    val id: String,
    /** The camera the mark was made on. */
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    /** What was seen at the moment. Blank until the reviewer says. */
    val text: String = "",
)
