package video.pose.app.support

/** One turn of the conversation. */
data class SupportTurn(
    val id: String,
    val role: SupportRole,
    val at: Long,
    val text: String = "",
    val stopped: Boolean = false,
    val card: ActionCard? = null,
    val escalated: Boolean = false,
)
