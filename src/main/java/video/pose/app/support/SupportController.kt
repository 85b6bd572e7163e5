/*
 * Runs a support chat desk as one MutableStateFlow of SupportUiState, which every intent and every
 * launched coroutine changes through copy-based updates. History pages come from remote.query. A
 * send adds two local placeholder turns, then streams events from remote.send that rename, fill
 * and finish them. The escalation sheet moves from drafting through remote.draft to delivery
 * through remote.sendEscalation. Each launched job captures the generation counter and writes only
 * while it is unchanged; principalChanged bumps it, so results meant for a previous principal are
 * discarded. Action card intents are forwarded to ActionDesk.
 */
package video.pose.app.support

import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The support desk behind one seam: the composer, the transcript, the
// sending flag, the action desk and escalation live here; the screen sees
// one state flow and a small set of intents.
//
// The principal generation is stamped into every job: any answer arriving
// after an account change is from the old account and writes nothing.
class SupportController(
    private val remote: SupportRemote,
    actions: ChatActionsRemote,
    private val scope: CoroutineScope,
    private val capabilities: CapabilityStore,
    private val principal: () -> ActionPrincipal,
    private val clientActions: ClientActions?,
    private val uiLanguage: () -> String,
    private val client: () -> SupportClient,
    private val logs: suspend () -> String? = { null },
    clock: () -> Long = { System.currentTimeMillis() },
    // Null where there is no dictation engine; the desk then simply has
    // no dictation.
    val dictation: DictationController? = null,
) {
    // The single writable source; every update goes through update or a full replace, and the
    // screen only sees the read-only view below.
    private val _state = MutableStateFlow(SupportUiState())
    val state: StateFlow<SupportUiState> = _state.asStateFlow()

    // Escalations already opened, so a stream that reports the same one
    // twice opens the sheet only once.
    private val escalations: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    // principalChanged is handed to the desk as a callback, so the desk can trigger the same full
    // reset this controller uses.
    val desk = ActionDesk(actions, capabilities, scope, principal, clientActions, onPrincipalChanged = ::principalChanged, clock = clock)

    // The assistant turn being streamed; handed along with on-device
    // action results.
    private var currentTurn: String? = null

    // Incremented only in principalChanged; each job copies it into a local value and drops its
    // result if the two differ when the result arrives.
    private var generation = 0L
    // The principal seen at the last reset; stale and accountChanged compare it with a fresh
    // principal() call to detect an account change.
    private var key = principal()
    // Job handles are kept so they can be cancelled: reads by read, clear and principalChanged,
    // the stream by stop and principalChanged, the sheet job by closeEscalate, editSheet and
    // principalChanged, and loadMore by clear.
    private var readJob: Job? = null
    private var streamJob: Job? = null
    private var sheetJob: Job? = null
    private var moreJob: Job? = null
    // Counter for local ids; send takes one value for both placeholders, escalation notices take
    // their own, and retry compares it before and after send to learn whether send went through.
    private var local = 0L

    fun open() {
        // When the principal has changed, stale has already reset the desk and started a read, so
        // nothing more is needed here.
        if (stale()) return
        // Deliver any on-device action results still waiting to be sent.
        clientActions?.let { a -> scope.launch { a.flush() } }
        read()
    }

    // Leaving the desk also lets go of the microphone and drops any
    // transcription still in flight.
    fun leave() {
        dictation?.cancel()
        stop()
    }

    // For example, a draft "Hi  " plus "there" becomes "Hi there", while a blank draft is simply
    // replaced. The cap of 2000 is applied after joining, so an overlong result loses the end of
    // the appended text.
    fun appendDraft(text: String) =
        _state.update {
            it.copy(
                draft =
                    (
                        if (it.draft.isBlank()) {
                            text
                        } else {
                            it.draft.trimEnd() + " " + text
                        }
                    ).take(DraftCap),
            )
        }

    fun draft(text: String) = _state.update { it.copy(draft = text.take(DraftCap)) }

    fun read() {
        if (stale()) return
        val at = generation
        // Only the latest read may write; an earlier one still running is cancelled.
        readJob?.cancel()
        // The spinner shows only before the first successful load; later refreshes leave the
        // current transcript on screen without it.
        _state.update { it.copy(loading = !it.loaded) }
        readJob =
            scope.launch {
                // A null cursor asks for the newest page, at most PageSize turns.
                when (val got = remote.query(before = null, limit = PageSize)) {
                    is SupportFetch.Answer -> {
                        if (at != generation) return@launch
                        _state.update { current ->
                            val keep =
                                current.turns.filter {
                                    // Turns that are local and in flight are kept, and so is the
                                    // turn being streamed while a stream runs, even once it has a
                                    // server id.
                                    it.state == SupportTurnState.STREAMING ||
                                        it.state == SupportTurnState.NOT_SENT ||
                                        it.state == SupportTurnState.TOO_MANY ||
                                        (current.streaming != null && it.id == currentTurn)
                                }
                            // Turns still in flight locally are kept; server
                            // turns with the same id are dropped.
                            val server = got.answer.turns.map(::ui)
                            // For example, if keep holds "t9" and the server returns "t8" and
                            // "t9", fresh is only "t8". The result is retries(fresh) + keep, so
                            // the kept local turns always end up after the server history.
                            val fresh = server.filter { incoming -> keep.none { it.id == incoming.id } }
                            current.copy(
                                loading = false,
                                loaded = true,
                                enabled = got.answer.enabled,
                                signedIn = got.answer.signedIn,
                                hasEmail = got.answer.hasEmail,
                                offline = false,
                                turns = retries(fresh) + keep,
                                next = got.answer.next,
                            )
                        }
                    }

                    is SupportFetch.Refused -> {
                        if (at != generation) return@launch
                        when {
                            // && binds tighter than ||, so this reads as (503 with
                            // support_disabled) or any 404; both mark the desk loaded but disabled
                            // rather than offline.
                            got.status == 503 && got.code == "support_disabled" ||
                                got.status == 404 -> {
                                _state.update {
                                    it.copy(loading = false, loaded = true, enabled = false, offline = false)
                                }
                            }
                            // The reset also starts a new read for the new principal.
                            got.code == "principal_changed" -> principalChanged()
                            else -> _state.update { it.copy(loading = false, offline = true) }
                        }
                    }

                    SupportFetch.Transient -> {
                        if (at != generation) return@launch
                        // A transient failure leaves the existing turns as they are and only flags
                        // the desk offline.
                        _state.update { it.copy(loading = false, offline = true) }
                    }
                }
            }
    }

    fun loadMore() {
        // A null cursor means there are no older pages, and the loadingMore flag stops a second
        // request while one is running.
        val cursor = _state.value.next ?: return
        if (_state.value.loadingMore) return
        val at = generation
        _state.update { it.copy(loadingMore = true) }
        moreJob = scope.launch {
            val got = remote.query(before = cursor, limit = PageSize)
            if (at != generation) return@launch
            _state.update { current ->
                when (got) {
                    is SupportFetch.Answer -> {
                        // Ids already shown are skipped, so overlapping pages add no duplicates.
                        // The older page is prepended to the current turns.
                        val known = current.turns.map { it.id }.toHashSet()
                        current.copy(
                            loadingMore = false,
                            turns = retries(got.answer.turns.map(::ui).filter { it.id !in known }) + current.turns,
                            next = got.answer.next,
                        )
                    }
                    else -> {
                        // On failure only the flag is cleared; next is kept, so the same page can
                        // be asked for again.
                        current.copy(loadingMore = false)
                    }
                }
            }
        }
    }

    fun send(text: String) {
        val message = text.trim().take(DraftCap)
        // Nothing happens when the message is empty after trimming, when a stream is already
        // running, when the desk is disabled, or when the principal changed (stale resets
        // instead).
        if (message.isEmpty() || _state.value.streaming != null || !_state.value.enabled || stale()) return
        // Every card already in the transcript is handed to desk.cancelledLocally before the new
        // message goes out.
        val protect = _state.value.turns.mapNotNull { it.card }
        desk.cancelledLocally(protect)
        // Both placeholders share one counter value; with local at 3 they become "local-u-4" and
        // "local-a-4".
        val user = "local-u-${++local}"
        val assistant = "local-a-$local"
        // The assistant placeholder carries the message as its retry text. streaming is set with
        // no turn id until the server names the turn, and this also blocks further sends.
        _state.update {
            it.copy(
                turns =
                    it.turns +
                        SupportTurnUi(id = user, role = SupportRole.USER, text = message) +
                        SupportTurnUi(
                            id = assistant,
                            role = SupportRole.ASSISTANT,
                            state = SupportTurnState.STREAMING,
                            retryText = message,
                        ),
                streaming = StreamUi(turnId = null),
                draft = if (it.draft.trim() == message) "" else it.draft,
            )
        }
        stream(user, assistant, message)
    }

    // Does nothing when no stream was started or the last one has already finished.
    fun stop() {
        val job = streamJob ?: return
        if (!job.isActive) return
        // Only a turn the server has named can be stopped server-side.
        val turn = currentTurn?.takeUnless { it.startsWith("local-") }
        // The stream job's cancellation handler marks the turn STOPPED and clears streaming.
        job.cancel()
        if (turn != null) {
            // The stop request runs in its own coroutine, so cancelling the stream does not cancel
            // it; its result is ignored.
            scope.launch { remote.stop(turn) }
        }
    }

    fun retry(turn: SupportTurnUi) {
        // A retry is refused while any stream runs, since send would refuse it anyway.
        if (_state.value.streaming != null) return
        // The retry text comes first; a user turn falls back to its own text, and an assistant
        // turn without a retry text cannot be retried.
        val text =
            turn.retryText ?: (turn.text.takeIf { turn.role == SupportRole.USER }) ?: return
        // Retrying a user turn removes it once send has re-added it; a send that returned early
        // keeps it. Retrying an assistant turn leaves it in place.
        val serial = local
        send(text)
        // local changes only when send passed its guards and added new placeholders. The old user
        // turn is then removed by its id, while the new copy has a fresh local id.
        if (local != serial) _state.update { current ->
            current.copy(turns = current.turns.filter { it.id != turn.id || turn.role == SupportRole.ASSISTANT })
        }
    }

    fun clear() {
        // The stream and any pending loads are stopped first so they cannot write into the
        // emptied transcript.
        stop()
        // A read cut off here is asked again once the server has cleared, so the desk still loads.
        val reading = readJob?.isActive == true
        readJob?.cancel()
        moreJob?.cancel()
        val protect = _state.value.turns.mapNotNull { it.card }
        desk.cancelledLocally(protect)
        // The cursor is dropped with the turns, so loadMore stays idle until a read brings a new
        // one.
        _state.update { it.copy(turns = emptyList(), next = null, loading = false, loadingMore = false) }
        val at = generation
        scope.launch {
            // If the server did not confirm the clear, re-read the
            // transcript it still has.
            val got = remote.clear()
            // The transcript is re-read when the clear was not answered with Answer, or when a
            // read was cut off above. Either way this happens only if no account change happened
            // meanwhile.
            if ((got !is SupportFetch.Answer || reading) && at == generation) read()
        }
    }

    // Actions are handled by the action desk.
    fun confirm(card: ActionCard) = desk.confirm(card)

    fun cancel(card: ActionCard) = desk.cancel(card)

    fun undo(card: ActionCard) = desk.undo(card)

    fun openEscalate() {
        val current = _state.value
        // Only one sheet at a time. needsEmail is fixed when the sheet opens, from whether the
        // account already has an email.
        if (current.sheet != null) return
        _state.update { it.copy(sheet = EscalateUi(needsEmail = !current.hasEmail)) }
    }

    fun closeEscalate() {
        // Cancelling drops whatever draft or send is in flight; its result is never written.
        sheetJob?.cancel()
        _state.update { it.copy(sheet = null) }
    }

    // Any edit to the inputs throws away the preview, draftId and sha, so the next send or preview
    // drafts again from the new inputs. The email is cut to 254 characters.
    fun setEmail(email: String) =
        editSheet {
            it.copy(
                email = email.take(254),
                preview = null,
                showPreview = false,
                draftId = null,
                sha = null,
                state = EscalateState.IDLE,
                error = null,
            )
        }

    fun setAttachLogs(on: Boolean) =
        editSheet {
            it.copy(
                attachLogs = on,
                preview = null,
                showPreview = false,
                draftId = null,
                sha = null,
                state = EscalateState.IDLE,
                error = null,
            )
        }

    // A draft request still in flight is dropped before the input changes.
    private fun editSheet(change: (EscalateUi) -> EscalateUi) {
        // Only a drafting job is cancelled here; a job in any other state is left running.
        if (_state.value.sheet?.state == EscalateState.DRAFTING) sheetJob?.cancel()
        sheet(change)
    }

    fun hidePreview() = sheet { it.copy(showPreview = false) }

    // An existing preview is shown again without a request; otherwise a draft is made first and
    // then shown.
    fun preview() {
        val current = _state.value.sheet ?: return
        if (current.preview != null) {
            sheet { it.copy(showPreview = true) }
            return
        }
        draftThen { sheet { it.copy(showPreview = true) } }
    }

    // A draft that is still current is reused instead of drafting again.
    fun sendEscalation() {
        val current = _state.value.sheet ?: return
        // No new request while a draft or send is running, or once the mail was accepted.
        if (current.state == EscalateState.DRAFTING ||
            current.state == EscalateState.SENDING ||
            current.state == EscalateState.ACCEPTED
        ) {
            return
        }
        // The outcome of the last send is unknown; another request could
        // duplicate the mail.
        if (current.state == EscalateState.UNKNOWN) return
        // draftId and sha survive only until the next edit, so a FAILED send is retried with the
        // same draft.
        if (current.draftId != null && current.sha != null) {
            sendDraft()
            return
        }
        draftThen { sendDraft() }
    }

    private fun sendDraft() {
        // sendDraft needs an open sheet with both draftId and sha; otherwise it does nothing.
        val current = _state.value.sheet ?: return
        val draftId = current.draftId ?: return
        val sha = current.sha ?: return
        sheet { it.copy(state = EscalateState.SENDING, error = null) }
        val at = generation
        sheetJob =
            scope.launch {
                when (val got = remote.sendEscalation(draftId, sha)) {
                    is SupportFetch.Answer -> {
                        // "accepted" appends a system turn flagged escalated, with the recipient
                        // as its text, and closes the sheet. "unknown" moves to UNKNOWN, which
                        // sendEscalation refuses to resend. Any other answer becomes FAILED, which
                        // may be sent again.
                        if (got.answer == "accepted") {
                            if (at != generation) return@launch
                            // The recipient is read from the sheet as it is when the reply
                            // arrives, after the generation check.
                            val to = _state.value.sheet?.to
                            _state.update { state ->
                                state.copy(
                                    turns =
                                        state.turns +
                                            SupportTurnUi(
                                                id = "local-e-${++local}",
                                                role = SupportRole.SYSTEM,
                                                text = to.orEmpty(),
                                                escalated = true,
                                            ),
                                    sheet = null,
                                )
                            }
                        } else if (got.answer == "unknown") {
                            if (at != generation) return@launch
                            // Delivery is unknown: mark it so that no resend
                            // follows automatically.
                            sheet { it.copy(state = EscalateState.UNKNOWN, error = "mail") }
                        } else {
                            if (at != generation) return@launch
                            sheet { it.copy(state = EscalateState.FAILED, error = "mail") }
                        }
                    }

                    is SupportFetch.Refused -> {
                        if (at != generation) return@launch
                        sheet { it.copy(state = EscalateState.FAILED, error = errorOf(got)) }
                    }

                    SupportFetch.Transient -> {
                        if (at != generation) return@launch
                        sheet { it.copy(state = EscalateState.FAILED, error = "connection") }
                    }
                }
            }
    }

    private fun draftThen(next: () -> Unit) {
        val current = _state.value.sheet ?: return
        // The email is checked only when the sheet needs one; a malformed one sets the "email"
        // error without any request.
        if (current.needsEmail && !EMAIL.matches(current.email.trim())) {
            sheet { it.copy(error = "email") }
            return
        }
        sheet { it.copy(state = EscalateState.DRAFTING, error = null) }
        val at = generation
        sheetJob =
            scope.launch {
                // Logs are read inside the job, and only when asked for; a failure reading them
                // becomes null, and the draft still goes out. The request uses the sheet snapshot
                // taken before the launch.
                val attached = if (current.attachLogs) runCatching { logs() }.getOrNull() else null
                when (
                    val got =
                        remote.draft(
                            email = if (current.needsEmail) current.email else null,
                            attachLogs = current.attachLogs,
                            logs = attached,
                            lang = uiLanguage(),
                        )
                ) {
                    is SupportFetch.Answer -> {
                        if (at != generation) return@launch
                        sheet {
                            it.copy(
                                preview = got.answer.preview,
                                draftId = got.answer.draftId,
                                sha = got.answer.sha,
                                to = got.answer.to,
                                state = EscalateState.READY,
                            )
                        }
                        // next runs after READY, draftId and sha are stored, because sendDraft
                        // reads them back from the state.
                        next()
                    }

                    is SupportFetch.Refused -> {
                        if (at != generation) return@launch
                        // Returning to IDLE with an error lets the user edit the inputs or simply
                        // try again.
                        sheet { it.copy(state = EscalateState.IDLE, error = errorOf(got)) }
                    }

                    SupportFetch.Transient -> {
                        if (at != generation) return@launch
                        sheet { it.copy(state = EscalateState.IDLE, error = "connection") }
                    }
                }
            }
    }

    // Order matters: 429 wins over everything, then the email codes or any 400, then 503. For
    // example, a 503 carrying "invalid_email" maps to "email", not "mail".
    private fun errorOf(got: SupportFetch.Refused): String =
        when {
            got.status == 429 -> "too_many"
            got.code == "invalid_email" || got.code == "email_required" || got.status == 400 -> "email"
            got.status == 503 -> "mail"
            else -> "connection"
        }

    // With no sheet open the state is returned unchanged, so late results after closeEscalate
    // never reopen the sheet.
    private fun sheet(change: (EscalateUi) -> EscalateUi) =
        _state.update { state -> state.sheet?.let { state.copy(sheet = change(it)) } ?: state }

    fun accountChanged() {
        // Calling this again for the same principal does nothing.
        if (key == principal()) return
        principalChanged()
    }

    private fun principalChanged() {
        // The key and generation are updated before anything is cancelled, so every running job
        // already sees the new generation when it checks. moreJob is not cancelled, but its own
        // generation check discards its result.
        key = principal()
        generation++
        currentTurn = null
        streamJob?.cancel()
        readJob?.cancel()
        sheetJob?.cancel()
        dictation?.cancel()
        capabilities.clear()
        escalations.clear()
        desk.reset()
        _state.value = SupportUiState()
        // read's own stale check now passes, because key was updated above.
        read()
    }

    private fun stale(): Boolean {
        // On a mismatch the desk is reset right here, and true tells the caller to abandon its
        // intent.
        if (key == principal()) return false
        principalChanged()
        return true
    }

    private fun stream(
        userId: String,
        assistantId: String,
        message: String,
    ) {
        val at = generation
        // The ids are mutable because the Turn event replaces the local placeholders' ids with
        // server ids, and later events must target the new ids.
        var user = userId
        var assistant = assistantId
        // Set once the server has produced a turn or text; before that the
        // message can be handed back for retry.
        var sent = false
        // Set to the local id at once, so the cancellation handler and stop have something to
        // check before the server names the turn.
        currentTurn = assistantId

        // The stream is collected in the controller's scope, never the
        // screen's, so it ends only when it completes or is cancelled.
        streamJob =
            scope.launch {
                val outcome =
                    try {
                        // The lambda runs once per event; events arriving after an account change
                        // are ignored without touching state.
                        remote.send(message, uiLanguage(), client()) { event ->
                            if (at != generation) return@send
                            when (event) {
                                is SupportEvent.Turn -> {
                                    sent = true
                                    // The placeholder is renamed in place, keeping its text and
                                    // state; the user turn is renamed too when the server sends
                                    // its id.
                                    turn(assistant) { it.copy(id = event.turn) }
                                    event.userTurn?.let {
                                        turn(user) { value -> value.copy(id = it) }
                                        user = it
                                    }
                                    assistant = event.turn
                                    // From here stop can cancel server-side, since the id no
                                    // longer starts with "local-".
                                    currentTurn = event.turn
                                    _state.update { it.copy(streaming = it.streaming?.copy(turnId = event.turn)) }
                                }
                                is SupportEvent.Stage -> {
                                    _state.update { it.copy(streaming = it.streaming?.copy(stage = event.k)) }
                                }
                                is SupportEvent.Delta -> {
                                    sent = true
                                    // The first text clears the stage label. Text accumulates up
                                    // to 64 * 1024 = 65536 characters; the rest is cut off.
                                    _state.update { it.copy(streaming = it.streaming?.copy(stage = null)) }
                                    turn(assistant) {
                                        it.copy(text = (it.text + event.text).take(SupportTurnCap))
                                    }
                                }
                                is SupportEvent.Action -> {
                                    // addCard ignores a card id already shown, so a repeated
                                    // Action event adds no second card. The client envelope is
                                    // still applied.
                                    addCard(assistant, event.card)
                                    event.client?.let { applyClient(it, event.card) }
                                }
                                is SupportEvent.Confirm -> {
                                    // The card and its capability go to the desk, and the stage
                                    // becomes "wait" while the card awaits the user.
                                    desk.minted(event.card, event.capability)
                                    addCard(assistant, event.card)
                                    _state.update { it.copy(streaming = it.streaming?.copy(stage = "wait")) }
                                }
                                is SupportEvent.Escalate -> {
                                    // One sheet per escalation, keyed by its action
                                    // card or else by the assistant turn.
                                    val confirmId = event.card?.id ?: assistant
                                    // add returns false for an id seen before, so a repeated
                                    // report opens nothing.
                                    if (escalations.add(confirmId)) openEscalate()
                                }
                                is SupportEvent.Done -> {
                                    // A completed turn is left alone by both the cancellation
                                    // handler and the final failure branch.
                                    turn(assistant) { it.copy(state = SupportTurnState.COMPLETED) }
                                }
                                is SupportEvent.Error -> {
                                    if (event.code == "principal_changed") {
                                        // After the reset the generation no longer matches, so the
                                        // code after the send returns without writing.
                                        principalChanged()
                                        return@send
                                    }
                                    // The message reached the server, so this is
                                    // FAILED, not NOT_SENT.
                                    turn(assistant) { it.copy(state = SupportTurnState.FAILED) }
                                }
                            }
                        }
                    } catch (cancelled: CancellationException) {
                        // Cancelled locally: a still-streaming answer is marked
                        // stopped, and pending cards are cancelled so they do
                        // not run.
                        if (at == generation) {
                            // Only a turn still STREAMING becomes STOPPED; one already completed
                            // or failed keeps its state.
                            turn(assistant) {
                                if (it.state == SupportTurnState.STREAMING) {
                                    it.copy(state = SupportTurnState.STOPPED)
                                } else {
                                    it
                                }
                            }
                            desk.cancelledLocally(pendingCards())
                            _state.update { it.copy(streaming = null) }
                        }
                        // Rethrown, so the coroutine ends as cancelled and the outcome handling
                        // below never runs.
                        throw cancelled
                    }
                // The same guard covers an account change that happened during the stream,
                // including one raised by an Error event.
                if (at != generation) return@launch

                when {
                    outcome is SupportFetch.Refused && outcome.code == "principal_changed" -> {
                        principalChanged()
                        return@launch
                    }

                    // When support was turned off, the assistant placeholder is removed, the user
                    // turn is kept, and the desk is marked disabled.
                    outcome is SupportFetch.Refused && outcome.status == 503 && outcome.code == "support_disabled" -> {
                        dropTurn(assistant)
                        _state.update { it.copy(enabled = false) }
                    }

                    // A 429 counts as a refusal only if nothing arrived yet; TOO_MANY turns are
                    // kept across reads by read's filter.
                    outcome is SupportFetch.Refused && outcome.status == 429 && !sent -> {
                        dropTurn(assistant)
                        turn(user) { it.copy(state = SupportTurnState.TOO_MANY) }
                    }

                    // Any other end before a turn or text arrived, including a normal end with no
                    // events, drops the placeholder and offers the message for retry.
                    !sent -> {
                        dropTurn(assistant)
                        turn(user) { it.copy(state = SupportTurnState.NOT_SENT, retryText = message) }
                    }

                    else -> {
                        // After something arrived, an answer still STREAMING when the stream ended
                        // without Done is marked FAILED.
                        turn(assistant) {
                            if (it.state == SupportTurnState.STREAMING) {
                                it.copy(state = SupportTurnState.FAILED)
                            } else {
                                it
                            }
                        }
                    }
                }
                // Reached by every branch that did not return, which clears streaming and allows
                // the next send.
                _state.update { it.copy(streaming = null) }
            }
    }

    // Runs an on-device action and shows its result on the card; a
    // refused action marks the card failed with its code.
    private suspend fun applyClient(
        envelope: ClientEnvelope,
        card: ActionCard,
    ) {
        // Without client actions nothing runs, and the card stays as it arrived.
        val client = clientActions ?: return
        val shown =
            when (val outcome = client.apply(envelope, currentTurn)) {
                is ClientActions.Outcome.Applied ->
                    card.copy(
                        state = ActionState.DONE,
                        undoable = card.undoable && client.canUndo(card.id),
                    )
                is ClientActions.Outcome.Refused ->
                    card.copy(state = ActionState.FAILED, code = outcome.code)
                // A duplicate leaves the card exactly as shown.
                ClientActions.Outcome.Duplicate -> return
            }
        replaceCard(shown)
    }

    private fun addCard(
        after: String,
        card: ActionCard,
    ) = _state.update { state ->
        if (state.turns.any { it.card?.id == card.id }) {
            state
        } else {
            state.copy(
                turns =
                    state.turns +
                        SupportTurnUi(id = "card:${card.id}", role = SupportRole.ACTION, card = card),
            )
        }
    }

    private fun replaceCard(card: ActionCard) =
        _state.update { state ->
            state.copy(turns = state.turns.map { if (it.card?.id == card.id) it.copy(card = card) else it })
        }

    private fun pendingCards(): List<ActionCard> =
        _state.value.turns.mapNotNull { it.card }.filter { it.state == ActionState.PENDING }

    private fun turn(
        id: String,
        change: (SupportTurnUi) -> SupportTurnUi,
    ) = _state.update { state ->
        state.copy(turns = state.turns.map { if (it.id == id) change(it) else it })
    }

    private fun dropTurn(id: String) =
        _state.update { state ->
            state.copy(turns = state.turns.filter { it.id != id })
        }

    // Server turns are COMPLETED unless flagged stopped, and get no retry text here; retries fills
    // it in afterwards.
    private fun ui(turn: SupportTurn): SupportTurnUi =
        SupportTurnUi(
            id = turn.id,
            role = turn.role,
            text = turn.text,
            card = turn.card,
            escalated = turn.escalated,
            state = if (turn.stopped) SupportTurnState.STOPPED else SupportTurnState.COMPLETED,
        )

    companion object {
        // Limits on the composer text, on one streamed answer in characters, and on turns per
        // page.
        private const val DraftCap = 2000
        private const val SupportTurnCap = 64 * 1024
        private const val PageSize = 50

        // Only a rough shape check to catch an empty or malformed field
        // before a round trip.
        val EMAIL = Regex("[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]{2,}")

        // Gives each assistant turn without a retry text the text of the
        // user question before it.
        fun retries(turns: List<SupportTurnUi>): List<SupportTurnUi> {
            // For example, [USER "a", ASSISTANT, ASSISTANT with retry "x", USER "b", ASSISTANT]
            // gives retry texts "a", "x" and "b". An assistant turn before any user turn gets
            // null.
            var question: String? = null
            return turns.map {
                when {
                    it.role == SupportRole.USER -> {
                        question = it.text
                        it
                    }
                    // An existing retry text is kept, so local placeholders keep the message they
                    // were sent with.
                    it.role == SupportRole.ASSISTANT && it.retryText == null -> {
                        it.copy(retryText = question)
                    }
                    else -> {
                        it
                    }
                }
            }
        }
    }
}
