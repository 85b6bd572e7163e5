package video.pose.app.support

/** Result of a confirm/cancel/undo request: a settled [Card], a refusal, or no answer. */
sealed interface ActionAnswer {
    /** A card decoded from the reply. */
    data class Card(val card: ActionCard) : ActionAnswer

    /**
     * The action was refused, with the returned [status] and [code].
     * [card] is present only when the reply carried a card.
     */
    data class Refused(
        val status: Int,
        val code: String,
        val card: ActionCard? = null,
    ) : ActionAnswer

    /** No answer was received; no state is inferred from it. */
    data object Transient : ActionAnswer
}
