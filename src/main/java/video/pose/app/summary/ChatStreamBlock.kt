/*
 * Runs one chat request and folds its streamed events into a ChatController, then settles the turn
 * states once the request ends. stream hands handle to call as the event callback, so events
 * update turns, stages, live ids and cards while the call runs. Both methods compare at with
 * controller.generation and do nothing once a newer stream has taken over. The Ref holders are
 * shared and mutable: handle swaps in server turn ids and sets started, and stream reads them
 * afterwards to choose each turn's final state.
 */
package video.pose.app.summary

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

public class ChatStreamBlock internal constructor(
    private val call: suspend (onEvent: suspend (ChatEvent) -> Unit) -> ChatFetch<Unit>,
    public val at: Long,
    public val controller: ChatController,
    public val assistant: Ref.ObjectRef<String>,
    public val started: Ref.BooleanRef,
    public val user: Ref.ObjectRef<String?>,
) {
    public suspend fun stream() {
        val out = try {
            call { ev -> handle(ev) }
        } catch (e: CancellationException) {
            // Only the current stream cleans up on cancellation: a still-streaming assistant turn
            // becomes STOPPED, every turn's confirms go to deskMade, streaming stops and live ids
            // are cleared; rethrowing keeps cancellation propagating.
            if (at == controller.generation) {
                controller.turn(assistant.element) { u ->
                    if (u.state == ChatTurnState.STREAMING) u.copy(state = ChatTurnState.STOPPED) else u
                }
                controller.deskMade?.cancelledLocally(controller._state.value.turns.flatMap { it.confirms })
                controller._state.update {
                    it.copy(streaming = false, stages = emptyList())
                }
                controller.live.clear()
            }
            throw e
        }
        // A newer stream has started; this result is stale.
        if (at != controller.generation) return
        // Branch order matters, for example TooMany after started is true skips its own branch and
        // falls to else, marking the assistant turn FAILED.
        when {
            out is ChatFetch.Answer ->
                controller.turn(assistant.element) { u ->
                    if (u.state == ChatTurnState.STREAMING) u.copy(state = ChatTurnState.FAILED) else u
                }
            // If a Turn or Delta arrived, the assistant turn is kept, its id added to silent and
            // marked NO_RESPONSE; otherwise the empty assistant turn is dropped and the user turn
            // carries the state.
            out == ChatFetch.NoResponse ->
                if (started.element) {
                    controller.silent += assistant.element
                    controller.turn(assistant.element) { u ->
                        if (u.state == ChatTurnState.STREAMING) u.copy(state = ChatTurnState.NO_RESPONSE) else u
                    }
                } else {
                    controller.dropTurn(assistant.element)
                    user.element?.let { u -> controller.turn(u) { it.copy(state = ChatTurnState.NO_RESPONSE) } }
                }
            out == ChatFetch.Disabled -> {
                controller.dropTurn(assistant.element)
                controller._state.update { it.copy(enabled = false) }
            }
            out == ChatFetch.TooMany && !started.element -> {
                controller.dropTurn(assistant.element)
                user.element?.let { u -> controller.turn(u) { it.copy(state = ChatTurnState.TOO_MANY) } }
            }
            // Any other outcome before anything started drops the placeholder assistant turn and
            // marks the user turn NOT_SENT.
            !started.element && user.element != null -> {
                controller.dropTurn(assistant.element)
                controller.turn(user.element!!) { it.copy(state = ChatTurnState.NOT_SENT) }
            }
            else ->
                controller.turn(assistant.element) { u ->
                    if (u.state == ChatTurnState.STREAMING) u.copy(state = ChatTurnState.FAILED) else u
                }
        }
        controller._state.update {
            it.copy(streaming = false, stages = emptyList())
        }
        controller.live.clear()
        // read runs only for NoResponse, after streaming is cleared and live ids are reset.
        if (out == ChatFetch.NoResponse) controller.read()
    }

    private suspend fun handle(ev: ChatEvent) {
        // Ignore events from a superseded stream.
        if (at != controller.generation) return
        when (ev) {
            is ChatEvent.Turn -> {
                // Turn lookups use the old assistant and user ids before those Refs are reassigned
                // to the server ids, so this order is required for later events to find the
                // renamed turns.
                started.element = true
                controller.turn(assistant.element) { it.copy(id = ev.assistantTurnId) }
                user.element?.let { u ->
                    if (ev.userTurnId != null) controller.turn(u) { it.copy(id = ev.userTurnId) }
                }
                controller.live += ev.assistantTurnId
                if (ev.userTurnId != null) controller.live += ev.userTurnId
                assistant.element = ev.assistantTurnId
                if (ev.userTurnId != null) user.element = ev.userTurnId
            }
            is ChatEvent.Stage -> controller._state.update {
                it.copy(stages = ChatController.stage(it.stages, ev.stage))
            }
            is ChatEvent.Delta -> {
                started.element = true
                controller._state.update { it.copy(stages = emptyList()) }
                // Text is capped at 65536 characters: earlier text stays and only the overflow of
                // the newest delta is cut.
                controller.turn(assistant.element) { u -> u.copy(text = (u.text + ev.text).take(65536)) }
            }
            is ChatEvent.Citation ->
                controller.turn(assistant.element) { u ->
                    if (u.citations.any { it.n == ev.citation.n }) u
                    else u.copy(citations = (u.citations + ev.citation).sortedBy { it.n })
                }
            is ChatEvent.Action -> {
                controller.turn(assistant.element) { u ->
                    val i = u.actions.indexOfFirst { it.id == ev.card.id }
                    val next = if (i < 0) u.actions + ev.card
                    else u.actions.toMutableList().also { it[i] = ev.card }
                    u.copy(actions = next)
                }
                // DONE cards are reported through changed, and any client command runs with the
                // card id and the current assistant turn id.
                if (ev.card.state == CardState.DONE) controller.changed(ev.card)
                ev.client?.let { cmd -> controller.applyClient(cmd, ev.card.id, assistant.element) }
            }
            is ChatEvent.Confirm -> {
                controller.desk?.minted(ev.card, ev.capability)
                controller.turn(assistant.element) { u ->
                    if (u.confirms.any { it.id == ev.card.id }) u
                    else u.copy(confirms = u.confirms + ev.card)
                }
            }
            ChatEvent.Escalate -> {
                controller.ports()?.support?.invoke()?.openEscalate()
                controller._state.update { it.copy(escalate = true) }
            }
            is ChatEvent.Done ->
                controller.turn(assistant.element) { it.copy(state = ChatTurnState.COMPLETED) }
            is ChatEvent.Error ->
                controller.turn(assistant.element) {
                    // Error codes rate_limited and too_many map to TOO_MANY; every other code
                    // marks the turn FAILED.
                    it.copy(
                        state = when (ev.code) {
                            "rate_limited", "too_many" -> ChatTurnState.TOO_MANY
                            else -> ChatTurnState.FAILED
                        },
                    )
                }
        }
    }
}
