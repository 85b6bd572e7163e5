package video.pose.app.captions

/**
 * A caption response: the transcription and translation flags, and the
 * caption items.
 */
data class CaptionsAnswer(
    /** Whether transcription is enabled. */
    val transcription: Boolean,
    /** Whether translation is enabled. */
    val translation: Boolean,
    val captions: List<CaptionItem>,
)
