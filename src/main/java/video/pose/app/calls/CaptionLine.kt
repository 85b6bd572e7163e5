package video.pose.app.calls

/** One rendered subtitle line: whose speech in which text, and whether it's the original or a translation. */
data class CaptionLine(
    val speaker: Long,
    val name: String,
    val text: String,
    val original: Boolean,
    val secondary: String? = null,
    /** An edited entry replaced the live draft. */
    val corrected: Boolean = false,
)
