package video.pose.app.captions

/**
 * One line of the [VideoDocShown] breakdown. [tr] is the line's
 * translation, or null when there is none.
 */
data class VideoDocShownLine(
    val ms:   Long,
    val text: String,
    val tr:   String? = null,
)
