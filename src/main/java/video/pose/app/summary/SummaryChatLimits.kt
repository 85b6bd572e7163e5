package video.pose.app.summary

/** Size and count limits for the summary chat. */
object SummaryChatLimits {
    const val MAX_TEXT = 2000
    const val PAGE = 50
    const val CITATIONS = 8
    const val CARD_ROWS = 6
    const val MAX_ANSWER = 64 * 1024
    const val MAX_ERROR_BYTES = 16 * 1024
    const val MAX_RESPONSE_BYTES = 1024 * 1024
    const val MAX_EVENT_CHARS = 128 * 1024
}
