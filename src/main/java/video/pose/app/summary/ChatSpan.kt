package video.pose.app.summary

/**
 * Span of a chat answer: text, link, or numbered marker.
 */
sealed interface ChatSpan {
    data class Text(val text: String, val bold: Boolean = false) : ChatSpan
    data class Link(val title: String, val url: String, val bold: Boolean = false) : ChatSpan
    /**
     * Holds only its number n, with no text or link.
     */
    data class Marker(val n: Int) : ChatSpan
}
