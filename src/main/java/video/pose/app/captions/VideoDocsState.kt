package video.pose.app.captions

/**
 * State of the loaded videodocs session.
 */
data class VideoDocsState(
    val answer: VideoDocsAnswer? = null,
    val awaitingImport: Boolean = false,
    val unreadable: Boolean = false,
    val querying: Boolean = false,
    val generating: Boolean = false,
    val failed: Boolean = false,
    val unconfigured: Boolean = false,
)
