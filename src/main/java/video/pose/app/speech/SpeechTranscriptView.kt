package video.pose.app.speech

/**
 * Display state for one transcript row. As a data class, instances compare by value.
 */
data class SpeechTranscriptView(
    /** Whether the row renders at all. */
    val visible: Boolean,
    /** The row label. */
    val label: String?,
    /** The transcript text as shown, or null when there is none. */
    val text: String?,
    /** The transcript status. */
    val status: SpeechStatus?,
    /** A short status detail line, when one is shown. */
    val statusLine: String?,
    /** Whether a retry may be offered. */
    val retry: Boolean,
)
