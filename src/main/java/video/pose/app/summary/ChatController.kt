package video.pose.app.summary

import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.support.ActionDesk
import video.pose.app.support.ClientActions
import video.pose.app.support.ClientEnvelope
import video.pose.app.support.SupportController

/**
 * The chat surface of the day summary screen: the conversation for one
 * group, its streamed answers, action cards and their undo, and the
 * summary version history with restore and undo.
 *
 * Turns are scoped to the account and the group: a change of either
 * resets the log and bumps [generation], which fences every result that
 * arrives for an older one.
 */
class ChatController(
    private val remote: SummaryChatRemote,
    private val scope: CoroutineScope,
    private val target: () -> ChatTarget?,
    private val uiLanguage: () -> String,
    private val timeZone: () -> String?,
    private val onSummaryChanged: (Long) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val principal: () -> String? = { null },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    /**
     * The card-action transport and the escalation thread, resolved
     * per read. Absent when no actions are available.
     */
    internal val ports: () -> SummaryActionPorts? = { null },
) {

    internal val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /** The stream, one at a time. */
    private var streamJob: Job? = null

    /** The principal, group and channel generation whose log this
     *  controller knows, and the counter that invalidates older work. */
    private var key: Triple<String?, String?, Long>? = null
    internal var generation = 0L
    private var readJob: Job? = null
    private var historyJob: Job? = null
    private var moreJob: Job? = null
    private var undoSeq = 0L

    /** Client-local turn serials. */
    private var local = 0L

    /** Turn ids fed by the stream in this generation. A re-read
     *  replaces the rest of the log and keeps these. */
    internal val live = HashSet<String>()

    /** Turn ids whose stream ended without a complete answer. */
    internal val silent = HashSet<String>()

    // ── Correction desk ──────────────────────────────────────────────

    /** Resolved on first need. */
    internal var deskMade: ActionDesk? = null

    // Built once and cached; while ports() returns null nothing is cached and the next read tries
    // again.
    val desk: ActionDesk?
        get() = deskMade ?: ports()?.let {
            ActionDesk(it.remote, it.capabilities, scope, it.principal, it.clientActions)
                .also { made -> deskMade = made }
        }

    /** The escalation conversation, if the ports offer one. */
    fun escalateController(): SupportController? = ports()?.let { it.support?.invoke() }

    // The state is returned unchanged when already closed, so nothing is emitted.
    fun escalateClosed() = _state.update { if (it.escalate) it.copy(escalate = false) else it }

    // ── Lifecycle ────────────────────────────────────────────────────

    /**
     * The screen knows its group once the day stack resolves; a
     * change discards the log.
     */
    fun group(group: String?, channelGeneration: Long = 0) {
        val next = Triple(principal(), group, channelGeneration)
        // An unchanged triple keeps the log, so repeated calls cost nothing.
        if (key == next) return
        reset(next)
    }

    /** Invalidates on a principal change; idempotent. */
    fun accountChanged() {
        val now = principal()
        if (key?.first == now) return
        // The group and channel generation are kept; with no key yet they become null and 0.
        reset(Triple(now, key?.second, key?.third ?: 0L))
    }

    // The generation moves before the jobs are cancelled, so any result still landing compares
    // against the new counter and is discarded. The state is replaced whole, keeping only the
    // group.
    private fun reset(next: Triple<String?, String?, Long>?) {
        key = next
        generation++
        live.clear()
        silent.clear()
        streamJob?.cancel()
        readJob?.cancel()
        historyJob?.cancel()
        deskMade?.reset()
        _state.value = ChatState(group = next?.second)
    }

    /** True when there is no key, or when the principal changed since
     *  the key was taken; the latter also resets the log. */
    private fun stale(): Boolean {
        val k = key ?: return true
        val now = principal()
        if (k.first == now) return false
        reset(Triple(now, k.second, k.third))
        return true
    }

    // ── Open / close ─────────────────────────────────────────────────

    fun open() {
        _state.update { it.copy(open = true, returnToChat = false) }
        read()
    }

    /**
     * A day was opened from the chat: the stream stops and the pane
     * closes until [backToChat].
     */
    fun openedDay() {
        stop()
        _state.update {
            it.copy(open = false, returnToChat = true)
        }
    }

    fun backToChat() = _state.update { it.copy(returnToChat = false, open = true) }

    /** The pane is visible now: read if nothing is loaded and no read
     *  is running. */
    fun shown() {
        val s = _state.value
        if (!s.loaded && readJob?.isActive != true) read()
    }

    /** Re-reads an offline or disabled conversation when no read is
     *  running. */
    fun recheck() {
        val s = _state.value
        if (s.group != null && (s.offline || (s.loaded && !s.enabled)) &&
            readJob?.isActive != true
        ) read()
    }

    fun close() {
        stop()
        // Closing forgets the scroll position; leave() keeps it.
        _state.update { it.copy(open = false, scroll = null, returnToChat = false) }
    }

    /** Leaving stops the stream and remembers the scroll position. */
    fun leave(scroll: Pair<Int, Int>) {
        stop()
        _state.update { it.copy(scroll = scroll) }
    }

    // The same 2000-character cap as send.
    fun draft(text: String) = _state.update { it.copy(draft = text.take(2000)) }

    fun toastShown() = _state.update { it.copy(toast = null) }

    // ── Read ─────────────────────────────────────────────────────────

    fun read() {
        val group = _state.value.group ?: return
        if (stale()) return
        val at = generation
        readJob?.cancel()
        // The spinner shows only on the first load; a re-read keeps the current turns on screen.
        _state.update { it.copy(loading = !it.loaded) }
        readJob = scope.launch {
            val result = remote.query(group, null, 50)
            // readJob.cancel covers reads within one generation; this check covers reads started
            // before a reset.
            if (at != generation) return@launch
            when (result) {
                is ChatFetch.Answer -> _state.update { now ->
                    // Replace the page, keep the live turns and the
                    // unsent ones the server does not know about yet.
                    val stored = result.answer
                    val ids = stored.turns.mapTo(HashSet()) { it.id }
                    // A local question is dropped once the server holds
                    // a question with the same text, sent no earlier
                    // than the skew allows.
                    val storedQuestions =
                        stored.turns.filter { it.role == ChatRole.USER }
                    // Order matters here. A live turn is always kept, even when the page holds it
                    // too. Any other turn that was sent, or whose id the page returned, gives way
                    // to the stored copy. Unsent answers and unsent turns with server ids stay. A
                    // local question stays unless a stored question has the same text and was sent
                    // at most SKEW_MS before it. Example: a local question at 100_000 ms is
                    // dropped by a stored twin at 50_000 (not before 40_000) but kept against one
                    // at 30_000.
                    val feed = now.turns.filter { turn ->
                        when {
                            turn.id in live -> true
                            turn.state !in UNSENT || turn.id in ids -> false
                            turn.role != ChatRole.USER -> true
                            turn.id.startsWith("local-").not() -> true
                            else -> storedQuestions.all {
                                it.text != turn.text || it.at < turn.at - SKEW_MS
                            }
                        }
                    }
                    val feedIds = feed.mapTo(HashSet()) { it.id }
                    val fresh = stored.turns.filter { it.id !in feedIds }.map {
                        // A stream that broke after some events may have left a stored, incomplete
                        // answer. It is shown as NO_RESPONSE, matching the live copy, rather than
                        // as a finished turn.
                        if (it.id in silent && it.state != ChatTurnState.COMPLETED) {
                            it.copy(state = ChatTurnState.NO_RESPONSE)
                        } else {
                            it
                        }
                    }
                    now.copy(
                        loaded = true,
                        loading = false,
                        offline = false,
                        enabled = stored.enabled,
                        turns = retries(fresh) + feed,
                        next = stored.next,
                        aliases = stored.aliases,
                    )
                }

                ChatFetch.Disabled -> _state.update {
                    it.copy(loaded = true, loading = false, offline = false, enabled = false)
                }
                else -> _state.update { it.copy(loading = false, offline = true) }
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        val group = s.group ?: return
        val cursor = s.next ?: return
        // One page request at a time; a null cursor means the start of the log is reached.
        if (s.loadingMore) return
        val at = generation
        _state.update { it.copy(loadingMore = true) }
        moreJob = scope.launch {
            val result = remote.query(group, cursor, 50)
            if (at != generation) return@launch
            _state.update { now ->
                if (result !is ChatFetch.Answer) return@update now.copy(loadingMore = false)
                val existing = now.turns.mapTo(HashSet()) { it.id }
                now.copy(
                    turns = retries(result.answer.turns.filter { it.id !in existing } + now.turns),
                    next = result.answer.next,
                    loadingMore = false,
                )
            }
        }
    }

    // ── Send (stream) ────────────────────────────────────────────────

    fun send(text: String, intent: String? = null, factId: String? = null) {
        // Blank input sends nothing.
        val clean = text.trim().take(2000)
        if (clean.isEmpty()) return
        val s = _state.value
        // stale() may reset the log for a new account; the send is then dropped rather than
        // written into the fresh log.
        if (s.streaming || !s.enabled || stale()) return
        // The target is captured now: the question is about the day
        // under the pane when the user pressed send.
        val at = target() ?: return
        // A target from another group would put the question into a log this pane is not showing.
        if (at.group != s.group) return
        val request = ChatSend(
            at.group,
            at.window.startMs,
            at.day.takeUnless { at.stored },
            clean,
            uiLanguage(),
            timeZone(),
            at.page?.version?.takeIf { it > 0 },
            intent,
            factId,
        )
        // Both ids share one serial, e.g. local-u-3 and local-a-3. The "local-" prefix is how
        // read() recognises questions the server may not hold yet.
        val userId = "local-u-${++local}"
        val assistantId = "local-a-${local}"
        val sentAt = clock()
        _state.update {
            it.copy(
                turns = it.turns +
                    ChatTurn(userId, ChatRole.USER, sentAt, clean,
                        retryIntent = intent, retryFactId = factId) +
                    ChatTurn(
                        assistantId,
                        ChatRole.ASSISTANT,
                        sentAt,
                        "",
                        state = ChatTurnState.STREAMING,
                        // Carried to the turn: retrying it later from
                        // here must replay the same question.
                        retryText = clean,
                        retryIntent = intent,
                        retryFactId = factId,
                    ),
                streaming = true,
                stages = emptyList(),
                // A typed question leaves the composer empty; an
                // intent keeps whatever the user was typing.
                draft = if (intent != null || it.draft.trim() != clean) it.draft else "",
                scroll = null,
            )
        }
        stream(userId, assistantId) { remote.send(request, it) }
    }

    fun stop() {
        streamJob?.cancel()
    }

    /** The fix-past chip of a remember [card]: asks to apply its fact to past summaries. */
    fun fixPast(text: String, card: ActionCard) = send(text, "fixPast", card.detail?.fact?.id)

    fun retry(turn: ChatTurn) {
        val s = _state.value
        if (s.streaming) return
        if (turn.role == ChatRole.USER && turn.state in UNSENT) {
            val serial = local
            send(turn.text, turn.retryIntent, turn.retryFactId)
            if (local != serial) _state.update { it.copy(turns = it.turns.filter { t -> t.id != turn.id }) }
        } else if (turn.role == ChatRole.ASSISTANT) {
            turn.retryText?.let { send(it, turn.retryIntent, turn.retryFactId) }
        }
    }

    // ── Clear ────────────────────────────────────────────────────────

    fun clear() {
        val group = _state.value.group ?: return
        stop()
        // Pending loads are stopped so they cannot write into the emptied log; a cut-off read is asked again below.
        val reading = readJob?.isActive == true
        readJob?.cancel()
        moreJob?.cancel()
        // The log empties at once; the request follows.
        _state.update { it.copy(turns = emptyList(), next = null, loading = false, loadingMore = false) }
        val at = generation
        scope.launch {
            val result = remote.clear(group)
            if (at != generation) return@launch
            // A failed clear restores the log from the server.
            if ((result !is ChatFetch.Answer || reading) && _state.value.group == group) read()
        }
    }

    // ── Action cards ─────────────────────────────────────────────────

    fun undo(card: ActionCard) {
        val group = _state.value.group ?: return
        // Only a done, undoable card that is not busy can be undone; busy blocks a second tap.
        if (card.state != CardState.DONE || !card.undoable || card.busy || stale()) return
        setCard(card.id) { it.copy(busy = true) }
        val at = generation
        scope.launch {
            val result = remote.undo(group, card.id)
            if (at != generation) return@launch
            when (result) {
                is ChatFetch.Answer -> {
                    // A server card replaces the local one only if the ids match; otherwise the
                    // local card is marked undone.
                    val fresh = result.answer.card?.takeIf { it.id == card.id }
                    setCard(card.id) {
                        fresh ?: it.copy(state = CardState.UNDONE, undoable = false, busy = false)
                    }
                    val skipped = result.answer.skipped
                    if (skipped.isNotEmpty()) {
                        _state.update { it.copy(toast = ChatToast.SKIPPED, skipped = skipped) }
                    }
                    changed(card)
                    if (card.titleKey == "factRemembered" || card.titleKey == "factForgotten") read()
                }

                is ChatFetch.Conflict -> {
                    setCard(card.id) { it.copy(busy = false) }
                    _state.update {
                        // Known refusal codes get their own toast with the code; any other
                        // conflict reports who edited.
                        if (result.code in UNDO_REFUSALS) {
                            it.copy(toast = ChatToast.REFUSED, refusal = result.code)
                        } else {
                            it.copy(toast = ChatToast.CONFLICT, conflictBy = result.editedBy)
                        }
                    }
                    // Even on conflict or failure the summary may differ from what was shown, so
                    // the change is reported and the log re-read.
                    changed(card)
                    read()
                }

                else -> {
                    setCard(card.id) { it.copy(busy = false) }
                    _state.update { it.copy(toast = ChatToast.FAILED) }
                    changed(card)
                    read()
                }
            }
        }
    }

    /** Reports the summary days a summary-writing card touched; without
     *  named days, the day under the pane. */
    internal fun changed(card: ActionCard) {
        if (card.tool !in SUMMARY_WRITERS) return
        val days = card.detail?.days.orEmpty()
        if (days.isEmpty()) {
            target()?.let { onSummaryChanged(it.window.startMs) }
            return
        }
        val z = zone()
        for (day in days) {
            // A day without a start is placed by its day string in the user's zone.
            onSummaryChanged(day.dayStartMs ?: dayWindow(day.day, z).startMs)
        }
    }

    // ── History ──────────────────────────────────────────────────────

    fun history(dayStartMs: Long) {
        val group = _state.value.group ?: return
        historyJob?.cancel()
        _state.update { it.copy(history = SummaryHistory(dayStartMs)) }
        val at = generation
        historyJob = scope.launch {
            val result = remote.versions(group, dayStartMs, null)
            if (at != generation) return@launch
            // The answer is dropped if the pane has moved to another day or closed meanwhile.
            _state.update { now ->
                val shown = now.history?.takeIf { it.dayStartMs == dayStartMs }
                    ?: return@update now
                now.copy(
                    history = if (result is ChatFetch.Answer) {
                        shown.copy(
                            loading = false,
                            failed = false,
                            current = result.answer.current,
                            versions = result.answer.versions,
                            next = result.answer.next,
                        )
                    } else {
                        shown.copy(loading = false, failed = true)
                    },
                )
            }
        }
    }

    fun historyMore() {
        val s = _state.value
        val group = s.group ?: return
        val h = s.history ?: return
        val before = h.next ?: return
        val at = generation
        // Failures leave the cursor untouched, so the same page can be asked for again.
        historyJob = scope.launch {
            val result = remote.versions(group, h.dayStartMs, before)
            if (at != generation) return@launch
            if (result !is ChatFetch.Answer) return@launch
            _state.update { now ->
                val shown = now.history?.takeIf { it.dayStartMs == h.dayStartMs }
                    ?: return@update now
                // Versions already listed are skipped, so overlapping pages do not repeat entries.
                val known = shown.versions.mapTo(HashSet()) { it.version }
                now.copy(
                    history = shown.copy(
                        versions = shown.versions + result.answer.versions.filter { it.version !in known },
                        next = result.answer.next,
                    ),
                )
            }
        }
    }

    fun pick(version: Long) = _state.update { it.copy(history = it.history?.copy(viewing = version)) }

    fun historyClosed() {
        historyJob?.cancel()
        _state.update { it.copy(history = null) }
    }

    fun restore(version: SummaryVersion) {
        val group = _state.value.group ?: return
        val h = _state.value.history ?: return
        // One restore at a time, and restoring the current version does nothing.
        if (h.restoring != null || version.version == h.current) return
        _state.update { it.copy(history = h.copy(restoring = version.version)) }
        val at = generation
        scope.launch {
            // h.current is the version the pane showed; a Conflict answer reports who edited
            // since.
            val result = remote.restore(group, h.dayStartMs, version.version, h.current)
            if (at != generation) return@launch
            when (result) {
                is ChatFetch.Answer -> {
                    _state.update {
                        // The serial makes each undo offer distinct even when the versions repeat,
                        // so undoShown and undoPage only clear the exact offer they were given.
                        undoSeq++
                        it.copy(
                            history = null,
                            undo = SummaryUndo(
                                SummaryUndo.Kind.RESTORED,
                                group,
                                h.dayStartMs,
                                h.current,
                                result.answer.version,
                                undoSeq,
                            ),
                        )
                    }
                    onSummaryChanged(h.dayStartMs)
                }

                is ChatFetch.Conflict -> {
                    _state.update { it.copy(toast = ChatToast.CONFLICT, conflictBy = result.editedBy) }
                    history(h.dayStartMs)
                    onSummaryChanged(h.dayStartMs)
                }

                else -> {
                    _state.update {
                        it.copy(
                            toast = ChatToast.RESTORE_FAILED,
                            history = it.history?.copy(restoring = null),
                        )
                    }
                    history(h.dayStartMs)
                    onSummaryChanged(h.dayStartMs)
                }
            }
        }
    }

    /** The summary was regenerated elsewhere: offer undoing it. */
    fun remade(group: String, dayStartMs: Long, previous: Long, current: Long) {
        if (_state.value.group != group) return
        _state.update {
            undoSeq++
            it.copy(
                undo = SummaryUndo(
                    SummaryUndo.Kind.REGENERATED,
                    group,
                    dayStartMs,
                    previous,
                    current,
                    undoSeq,
                ),
            )
        }
    }

    fun undoPage(undo: SummaryUndo) {
        val group = _state.value.group ?: return
        // An offer for another group or a stale account is dismissed without a request.
        if (undo.group != group || stale()) {
            undoShown(undo)
            return
        }
        // Only the offer being acted on is hidden; a newer one stays.
        _state.update { if (it.undo == undo) it.copy(undo = null) else it }
        val at = generation
        scope.launch {
            val result = remote.restore(group, undo.dayStartMs, undo.restore, undo.baseVersion)
            if (at != generation) return@launch
            when (result) {
                is ChatFetch.Answer -> onSummaryChanged(undo.dayStartMs)

                is ChatFetch.Conflict -> {
                    _state.update { it.copy(toast = ChatToast.CONFLICT, conflictBy = result.editedBy) }
                    onSummaryChanged(undo.dayStartMs)
                }

                else -> {
                    _state.update { it.copy(toast = ChatToast.RESTORE_FAILED) }
                    onSummaryChanged(undo.dayStartMs)
                }
            }
        }
    }

    fun undoShown(undo: SummaryUndo) =
        _state.update { if (it.undo == undo) it.copy(undo = null) else it }

    // ── Stream internals ─────────────────────────────────────────────

    private fun stream(
        userId: String?,
        answerId: String,
        call: suspend (suspend (ChatEvent) -> Unit) -> ChatFetch<Unit>,
    ) {
        val at = generation
        // The server may rename both turns while the stream runs.
        var assistant = answerId
        var user = userId
        var started = false
        // Only the turns of the current stream are live; an earlier stream's turns become ordinary
        // log entries that the next read may replace.
        live.clear()
        live += answerId
        userId?.let { live += it }
        // ChatStreamBlock folds the events into the turns and resets the streaming state at the end.
        streamJob = scope.launch {
            ChatStreamBlock(
                call, at, this@ChatController,
                Ref.ObjectRef<String>().apply { element = answerId }, Ref.BooleanRef(),
                Ref.ObjectRef<String?>().apply { element = userId },
            ).stream()
        }
    }

    internal fun turn(id: String, change: (ChatTurn) -> ChatTurn) =
        _state.update { it.copy(turns = it.turns.map { t -> if (t.id == id) change(t) else t }) }

    internal fun dropTurn(id: String) =
        _state.update { it.copy(turns = it.turns.filter { t -> t.id != id }) }

    /** Applies a client-side action and records its outcome on the card. */
    internal suspend fun applyClient(envelope: ClientEnvelope, cardId: String, turnId: String) {
        // Without ports the event is ignored and the card stays as sent.
        val actions = ports()?.clientActions ?: return
        when (val outcome = actions.apply(envelope, turnId)) {
            ClientActions.Outcome.Applied -> setCard(cardId) {
                // A client-applied action has no server-side undo, so the card is not offered one.
                it.copy(state = CardState.DONE, code = null, undoable = false)
            }

            is ClientActions.Outcome.Refused -> setCard(cardId) {
                it.copy(state = CardState.FAILED, code = outcome.code)
            }

            // A repeated envelope leaves the card as the first outcome set it.
            ClientActions.Outcome.Duplicate -> Unit
        }
    }

    private fun setCard(id: String, change: (ActionCard) -> ActionCard) =
        _state.update {
            it.copy(
                turns = it.turns.map { turn ->
                    if (turn.actions.none { card -> card.id == id }) {
                        turn
                    } else {
                        turn.copy(actions = turn.actions.map { card -> if (card.id == id) change(card) else card })
                    }
                },
            )
        }

    companion object {
        /** How much earlier than the local turn a stored question may be
         *  sent and still count as its echo. */
        private const val SKEW_MS = 60_000L
        private val UNDO_REFUSALS = setOf("action_not_undoable", "facts_full", "channel_archived")
        private val SUMMARY_WRITERS = setOf("edit_summary", "restore_summary_version")
        /**
         * These states count as not delivered for both retry and the read merge.
         */
        private val UNSENT = setOf(ChatTurnState.NOT_SENT, ChatTurnState.TOO_MANY, ChatTurnState.NO_RESPONSE)

        /** Appends a stage, replacing the last one of the same kind, and
         *  keeps the last four. */
        fun stage(stages: List<ChatStage>, next: ChatStage): List<ChatStage> {
            val last = stages.lastOrNull()
            // Example: [A, B] + B' gives [A, B']; [A, B, C, D] + E gives [B, C, D, E].
            return ((if (last != null && last.kind == next.kind) stages.dropLast(1) else stages) + next).takeLast(4)
        }

        /**
         * Gives each answer without a retry text the question before it,
         * so it can be retried.
         */
        fun retries(turns: List<ChatTurn>): List<ChatTurn> {
            var question: String? = null
            return turns.map {
                // An answer takes the text of the latest question before it; an answer before any
                // question gets null.
                if (it.role == ChatRole.USER) {
                    question = it.text
                    it
                } else if (it.retryText != null) it else it.copy(retryText = question)
            }
        }
    }
}
