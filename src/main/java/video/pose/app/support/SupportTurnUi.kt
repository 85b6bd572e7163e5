package video.pose.app.support

/** A turn as the screen draws it. */
data class SupportTurnUi(
    val id: String,
    val role: SupportRole,
    val text: String = "",
    val card: ActionCard? = null,
    val escalated: Boolean = false,
    val state: SupportTurnState = SupportTurnState.COMPLETED,
    /** Text to resend from this turn's inline retry, if any. */
    val retryText: String? = null,
)
