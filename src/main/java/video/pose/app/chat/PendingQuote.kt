package video.pose.app.chat

import kotlinx.serialization.json.Json

/**
 * Carries a quote inside a stored message text as one wrapped field, so the quote and the words are kept together.
 */
object PendingQuote {

    private const val MARK = '\u0001'

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Envelope and words: `MARK + json + MARK + text`; the bare text when there is no quote. */
    fun wrap(quote: ChatEnvelope.Quote?, text: String): String =
        if (quote == null) text else MARK + json.encodeToString(ChatEnvelope.Quote.serializer(), quote) + MARK + text

    fun split(stored: String): Pair<ChatEnvelope.Quote?, String> {
        // Text not opening with MARK holds no quote; clean() strips MARK from typed text, so user
        // words never start one.
        if (stored.isEmpty() || stored[0] != MARK) return null to stored
        // The search starts at 1 so the opening mark is not taken as the closing one.
        val end = stored.indexOf(MARK, startIndex = 1)
        if (end < 0) return null to stored
        // A quote that fails to decode is dropped, but the words after the closing mark are still
        // returned.
        val quote = runCatching {
            json.decodeFromString(ChatEnvelope.Quote.serializer(), stored.substring(1, end))
        }.getOrNull()
        return quote to stored.substring(end + 1)
    }

    /** Only the words; the bare body where no quote rides. */
    fun words(stored: String): String = split(stored).second

    /**
     * Strip the quote markers from user text.
     */
    fun clean(text: String): String = text.replace((MARK).toString(), "")
}
