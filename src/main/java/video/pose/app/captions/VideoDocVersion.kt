package video.pose.app.captions

/**
 * One transcript version of a doc — a language code with its [status].
 */
data class VideoDocVersion(
    val lang:   String,
    val source: Boolean,
    val status: CaptionStatus,
)
