package video.pose.app.summary

/**
 * Chips with equal text but different intent are not equal.
 */
data class ChatChip(
    val text: String,
    val edit: Boolean = false,
    /** A server-named intent, kept separate from the display text. */
    val intent: String? = null,
    val makeNow: Boolean = false,
)
