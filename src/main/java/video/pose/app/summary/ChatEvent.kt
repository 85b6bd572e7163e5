package video.pose.app.summary

import video.pose.app.support.ClientEnvelope

/**
 * The domain model of one chat turn emission, folded by the reducer.
 *
 *  - [Turn] carries the user and assistant turn ids.
 *  - [Stage] is the live stage of the turn.
 *  - [Delta] carries one text substring to type out into the streaming assistant row.
 *  - [Citation] is one grounding citation, fired as it arrives mid-stream.
 *  - [Action] is the result card, with an optional [Action.client] feedback envelope.
 *  - [Confirm] is a confirmation gate carrying the card and its [Confirm.capability].
 *  - [Escalate] means the producer could not answer.
 *  - [Done] ends the stream; a typed [Error] is the failed terminal.
 */
sealed interface ChatEvent {
    /** The turn ids; only the assistant turn id is required. */
    data class Turn(val userTurnId: String?, val assistantTurnId: String) : ChatEvent

    /** One live stage of the in-flight turn. */
    data class Stage(val stage: ChatStage) : ChatEvent

    /** One appended text token. */
    data class Delta(val text: String) : ChatEvent

    /** One grounding citation. */
    data class Citation(val citation: ChatCitation) : ChatEvent

    /** The result card. The [client] envelope is optional and absent by default. */
    data class Action(
        val card: ActionCard,
        val client: ClientEnvelope? = null,
    ) : ChatEvent

    /**
     * A confirmation: the card to confirm and the [capability] used for confirmed execution.
     */
    class Confirm(val card: video.pose.app.support.ActionCard, val capability: String) : ChatEvent {
        /** Names only the card id, never the [capability]. */
        override fun toString(): String = "Confirm(${card.id})"
    }

    /** The producer could not answer; the reducer offers escalation. */
    data object Escalate : ChatEvent

    /** The stream ended. */
    data class Done(val assistantTurnId: String?) : ChatEvent

    /** A stream-level failure surfaced as a typed code. */
    data class Error(val code: String) : ChatEvent
}
