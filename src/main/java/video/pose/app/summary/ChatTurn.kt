package video.pose.app.summary

/**
 * A single turn in a day-chat session: text, citations and action cards,
 * plus the turn's lifecycle state and what to resend on retry.
 */
data class ChatTurn(
    val id: String,
    val role: ChatRole,
    val at: Long,
    val text: String,
    val state: ChatTurnState = ChatTurnState.COMPLETED,
    val citations: List<ChatCitation> = emptyList(),
    val actions: List<ActionCard> = emptyList(),
    val confirms: List<video.pose.app.support.ActionCard> = emptyList(),
    val retryText: String? = null,
    val retryIntent: String? = null,
    val retryFactId: String? = null
)
