package video.pose.app.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The owner of transcript action cards: the capability registry per (action id, principal),
 * the derivation of which controls a card shows, and the confirm / cancel / undo clicks.
 * Server answers are kept as overlays keyed by card id, laid over the card the transcript carries.
 */
class ActionDesk(
    private val remote: ChatActionsRemote,
    private val capabilities: CapabilityStore,
    private val scope: CoroutineScope,
    private val principal: () -> ActionPrincipal,
    /** Undo seam for set_setting cards; without it those cards show undo off. */
    private val clientActions: ClientActions? = null,
    /** Undo seam for summary-owned cards; null = those cards show undo off. */
    private val summaryUndo: (suspend (ActionCard) -> Boolean)? = null,
    /** Called when a refusal says the principal changed or sign-in is required, right after the
     * registry is cleared. */
    private val onPrincipalChanged: () -> Unit = {},
    /** Time source for card expiry. */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _overlays = MutableStateFlow<Map<String, CardOverlay>>(emptyMap())
    val overlays: StateFlow<Map<String, CardOverlay>> = _overlays.asStateFlow()

    /**
     * Bumped by reset(). Every launched answer captures the value it was issued under and is
     * dropped if the generation changed while it was in flight.
     */
    private var generation: Long = 0

    /** The freshest card for an id: the corrected server card once an answer landed,
     * otherwise the card the transcript already carried. */
    fun latest(card: ActionCard, overlays: Map<String, CardOverlay> = _overlays.value): ActionCard =
        overlays[card.id]?.card ?: card

    fun ui(card: ActionCard, offline: Boolean, overlays: Map<String, CardOverlay> = _overlays.value): ActionCardUi {
        val latest = latest(card, overlays)
        val overlay = overlays[card.id]
        val busy = overlay?.busy == true
        val render = when {
            // A settled state renders from the state alone, even while the card is still marked
            // busy.
            latest.state != ActionState.PENDING -> CardRender.of(latest.state)
            busy -> CardRender.RUNNING
            // Pending render precedence: RUNNING, then EXPIRED, then WRONG_DEVICE, then ASK_AGAIN;
            // EXPIRED is decided before any capability read.
            latest.cls != ActionClass.CONFIRM -> CardRender.PENDING
            // Expiry is inclusive. With expiresAt = 1000, a clock reading of 1000 already renders
            // EXPIRED.
            latest.expiresAt != null && clock() >= latest.expiresAt -> CardRender.EXPIRED
            overlay?.wrongDevice == true -> CardRender.WRONG_DEVICE
            // The capability is looked up under the principal resolved now. One minted under
            // another principal reads as missing and shows ASK_AGAIN.
            !capabilities.has(latest.id, principal()) -> CardRender.ASK_AGAIN
            else -> CardRender.PENDING
        }
        val canUndoNow = latest.state == ActionState.DONE && latest.undoable &&
            when {
                // Summary-owned cards undo through the summaryUndo seam.
                summaryOwned(latest) -> summaryUndo != null
                latest.tool == "set_setting" && latest.clientScope -> clientActions?.canUndo(latest.id) == true
                else -> false
            }
        // Delivery controls need render PENDING, so ASK_AGAIN and WRONG_DEVICE hide them. Confirm
        // controls are hidden only by EXPIRED, busy or offline.
        return ActionCardUi(
            card = latest,
            render = render,
            canConfirm = render == CardRender.PENDING && latest.cls == ActionClass.CONFIRM && !busy && !offline,
            // Confirm-class cards still pending and not expired show confirm/cancel controls.
            canCancel = latest.cls == ActionClass.CONFIRM &&
                latest.state == ActionState.PENDING && render != CardRender.EXPIRED && !busy && !offline,
            canUndo = canUndoNow && !busy && !offline,
            busy = busy,
        )
    }

    /**
     * Records a minted capability for the card, keyed by the currently resolved principal.
     */
    fun minted(card: ActionCard, capability: String) {
        // The capability is stored under the principal resolved at mint time. After a principal
        // switch, confirm cannot find it.
        capabilities.put(card.id, capability, principal())
    }

    /**
     * Confirm a card with its stored capability. Without a capability, or while the card is busy,
     * nothing happens. An outcome_unknown refusal is retried exactly once with the same capability.
     */
    fun confirm(card: ActionCard) {
        // The principal is resolved once per click, so the capability lookup uses the principal
        // current at click time.
        val principal = principal()
        val capability = capabilities.get(card.id, principal) ?: return // no capability -> can't deliver here
        if (_overlays.value[card.id]?.busy == true) return
        set(card.id) { it.copy(busy = true) }
        val issued = generation
        scope.launch {
            var result = remote.confirm(card.id, capability)
            // Only the first refusal is retried. If the second answer is outcome_unknown too,
            // settle leaves the card as it was and only clears busy.
            if (result is ActionAnswer.Refused && result.code == "outcome_unknown") {
                result = remote.confirm(card.id, capability) // exactly one automatic retry
            }
            // Dropping a stale answer without clearing busy is harmless here: reset already
            // emptied the overlays, so the busy flag went with them.
            if (issued != generation) return@launch // reset happened while this was in flight
            settle(card, result)
        }
    }

    /**
     * Cancel a card. Cancel needs no capability; only a busy card ignores it.
     */
    fun cancel(card: ActionCard) {
        // Cancel does not check the card's state; any card that is not busy is sent.
        if (_overlays.value[card.id]?.busy == true) return
        set(card.id) { it.copy(busy = true) }
        val issued = generation
        scope.launch {
            val result = remote.cancel(card.id)
            if (issued != generation) return@launch
            settle(card, result)
        }
    }

    /**
     * Undo a done, undoable card through the summary or client-action seam, then overlay the
     * outcome: UNDONE on success, otherwise an error code with undo switched off.
     */
    fun undo(card: ActionCard) {
        // The card is captured before launch, and the outcome overlay is built from this snapshot,
        // not from the overlay as it stands when undo finishes.
        val current = latest(card)
        if (_overlays.value[card.id]?.busy == true) return
        if (current.state != ActionState.DONE || !current.undoable) return
        set(card.id) { it.copy(busy = true) }
        val issued = generation
        scope.launch {
            val undone = when {
                summaryOwned(current) -> summaryUndo?.invoke(current) == true
                current.tool == "set_setting" ->
                    clientActions?.undo(current.id) is ClientActions.Outcome.Applied
                else -> false
            }
            if (issued != generation) return@launch
            set(card.id) {
                val next = when {
                    undone -> current.copy(state = ActionState.UNDONE, undoable = false)
                    // Failed undo: show the client's last code, or a generic conflict.
                    else -> current.copy(
                        code = clientActions?.lastCode(current.id) ?: "undo_conflict",
                        undoable = false,
                    )
                }
                // This builds a fresh overlay instead of copying the old one, so its other fields
                // take their defaults.
                CardOverlay(next)
            }
        }
    }

    private fun settle(card: ActionCard, result: ActionAnswer) {
        when (result) {
            is ActionAnswer.Card -> {
                // The server card is authoritative; a settled card no longer needs its capability.
                if (result.card.state != ActionState.PENDING) capabilities.remove(card.id)
                set(card.id) { CardOverlay(card = result.card) }
            }
            is ActionAnswer.Refused -> when (result.code) {
                "principal_changed", "signed_in_required" -> {
                    // Both codes drop the whole registry and leave the card as it was.
                    capabilities.clear()
                    set(card.id) { it.copy(busy = false) }
                    // This runs after the registry is cleared and busy is released, so the
                    // callback sees an empty registry.
                    onPrincipalChanged()
                }
                "wrong_device" -> {
                    // The server refused this device, so its capability for this card is dead here.
                    capabilities.remove(card.id)
                    set(card.id) { it.copy(busy = false, wrongDevice = true) }
                }
                // Without a card in the refusal: busy, outcome_unknown and too_many leave the card
                // as it is, action_expired marks it EXPIRED, anything else marks it FAILED.
                else -> {
                    // When a refusal carries a card, that card wins whatever the code is.
                    val answer = result.card ?: when (result.code) {
                        "busy", "outcome_unknown", "too_many" -> null
                        "action_expired" -> latest(card).copy(state = ActionState.EXPIRED)
                        else -> latest(card).copy(state = ActionState.FAILED, code = result.code)
                    }
                    // An answer that is still pending keeps its capability, so the card can be
                    // confirmed again.
                    if (answer != null && answer.state != ActionState.PENDING) capabilities.remove(card.id)
                    set(card.id) { CardOverlay(card = answer ?: it.card, busy = false) }
                }
            }
            // Transient does not clear the registry; it only releases the busy flag.
            ActionAnswer.Transient -> set(card.id) { it.copy(busy = false) }
        }
    }

    /**
     * Marks the given cards that are still pending as cancelled and forgets their capabilities.
     */
    fun cancelledLocally(cards: List<ActionCard>) {
        // The filter reads the overlay card, so a card the server already settled is not
        // overwritten with CANCELLED.
        cards.filter { latest(it).state == ActionState.PENDING }.forEach { card ->
            capabilities.remove(card.id)
            set(card.id) { CardOverlay(card = latest(card).copy(state = ActionState.CANCELLED)) }
        }
    }

    /**
     * Clears all overlays and bumps the generation so answers still in flight are dropped.
     * The capability registry is kept.
     */
    fun reset() {
        // The generation is bumped before the overlays are cleared, so an answer in flight
        // compares against the new value.
        generation += 1
        _overlays.value = emptyMap()
    }

    /** atomic compare-and-set on the overlay map — the single place state is ever written */
    private fun set(id: String, change: (CardOverlay) -> CardOverlay) {
        // MutableStateFlow.update may run the change lambda more than once under contention, so
        // every change passed to set must be free of side effects. A card with no entry starts
        // from a default CardOverlay().
        _overlays.update { current -> current + (id to change(current[id] ?: CardOverlay())) }
    }

    companion object {
        val SUMMARY_OWNED = setOf(
            "edit_summary", "restore_summary_version", "remember_fact", "forget_fact",
            "edit", "remember", "forget",
        )

        /** Summary-chat cards whose tool is one of [SUMMARY_OWNED]; shared by [ui] and [undo]. */
        fun summaryOwned(card: ActionCard): Boolean =
            card.chat == "summary" && card.tool in SUMMARY_OWNED
    }
}
