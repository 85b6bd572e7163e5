package video.pose.app.support

sealed interface SupportEvent {
    /** `turn` identifies the turn; `userTurn` may be absent. */
    data class Turn(val turn: String, val userTurn: String?) : SupportEvent
    data class Delta(val text: String) : SupportEvent
    data class Stage(val k: String) : SupportEvent
    data class Action(val card: ActionCard, val client: ClientEnvelope?) : SupportEvent
    /**
     * A plain class, so equality is by identity, not by card and capability.
     */
    class Confirm(val card: ActionCard, val capability: String) : SupportEvent {
        /**
         * Only the card id is printed; the capability is left out.
         */
        override fun toString() = "Confirm(${card.id})"
    }
    data class Escalate(val card: ActionCard?) : SupportEvent
    data class Done(val turn: String?) : SupportEvent
    /** An error, carried by its code only. */
    data class Error(val code: String) : SupportEvent
}
