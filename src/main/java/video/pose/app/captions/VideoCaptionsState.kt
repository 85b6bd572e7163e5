package video.pose.app.captions

/**
 * The captions controller state: the current [answer] plus whether a query, generation or
 * translation is in progress.
 */
data class VideoCaptionsState(
    val answer: CaptionsAnswer? = null,
    val querying: Boolean = false,
    val generating: Boolean = false,
    val translating: Boolean = false,
)
