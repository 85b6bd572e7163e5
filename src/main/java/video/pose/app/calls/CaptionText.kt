package video.pose.app.calls

/**
 * What the caption row renders: the primary line, optionally a secondary line (bilingual mode),
 * and whether the content is a translation.
 */
data class CaptionText(
    val primary: String,
    val secondary: String? = null,
    val translated: Boolean = false,
)
