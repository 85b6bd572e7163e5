package video.pose.app.chat

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.calls.CaptionsFeed
import video.pose.app.chat.state.AccountChannelScope
import video.pose.app.chat.state.AccountStateCursorRow
import video.pose.app.chat.state.AccountStateRemote
import video.pose.core.util.fromBase64

/**
 * Keeps the store and the server in step: pulls the feed of the selected channel into the store
 * (messages, voice chunks and ends, roster and entry changes, in seq order), pushes what this
 * device wrote (messages, withdrawals, voice chunks and ends, blobs), fetches the blobs and voice
 * chunks that arrived as references, and trims the store when it is full. Started with [start].
 */
class ChatSync internal constructor(
    internal val store: ChatStore,
    internal val remote: ChatRemote,
    private val scope: CoroutineScope,
    internal val clock: () -> Long = System::currentTimeMillis,
    internal val report: (String) -> Unit = {},
    private val waitMs: Long = 25_000,
    private val idleMs: Long = 30_000,
    /** Where the account's read state of the attached channel is pulled from and pushed to. */
    private val stateRemote: AccountStateRemote? = null,
    /** The clock live deadlines are on: own messages' (see [ChatComposer] and [storeTalkSinkStart]) and those received. */
    private val liveClock: TalkClock = SystemTalkClock,
) {
    enum class Older { MORE, DONE, UNAVAILABLE }

    companion object {
        /** What every sync of the process shares: the gate a sync waits on before its loops run. */
        class ProcessSync {
            val gate = Mutex()
        }

        internal val process = ProcessSync()
        private const val PUSH_BATCH = 50
        private const val PREFETCH_PAGE = 50
        private const val LIVE_CHUNKS = 480
        private const val TRIM_BATCH = 200
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }

    /** The selected channel's members by device. */
    @Volatile
    var roster: Map<String, ChatMember> = emptyMap()
        private set

    /** Called after [roster] changes. */
    @Volatile
    var rosterChanged: (() -> Unit)? = null

    /** Called after a fetched blob is stored (the conversation shows its picture). */
    @Volatile
    var blobStored: (() -> Unit)? = null

    /** Where another member's received voice goes as it comes: each live chunk, then its completion (ChatGraph plays it). */
    @Volatile
    var liveSink: ChatLiveSink? = null

    /** Called after a feed page that observed a call's lifecycle (the calls inbox is read again). */
    @Volatile
    var callsChanged: (() -> Unit)? = null

    /** Called after a feed page that observed the channel's runs change (the link imports are read again). */
    @Volatile
    var runsChanged: (() -> Unit)? = null

    /** Called after a feed page that observed a change of the channel's library (its folders are pulled again). */
    @Volatile
    var libraryChanged: (() -> Unit)? = null
    /** Called after a feed page that carried typing, read or presence signals (the conversation reads them again). */
    @Volatile
    var receiptsChanged: (() -> Unit)? = null

    /** Called after a feed page that observed read markers (the read positions are pulled again). */
    @Volatile
    var marksChanged: (() -> Unit)? = null

    /** Called after a feed page that observed the account's display or translation prefs change (they are pulled again). */
    @Volatile
    var prefsChanged: (() -> Unit)? = null

    /** Called after a feed page that observed the channel's video threads or their reads (the threads are synced now). */
    @Volatile
    var videoThreadsChanged: (() -> Unit)? = null

    /** Called with a feed page's caption delivery (the call in progress merges it). */
    @Volatile
    var captionsChanged: ((CaptionsFeed) -> Unit)? = null

    /** The selected group as last read from the server. */
    private val _groupState = MutableStateFlow<ChatGroupState?>(null)
    val groupState: StateFlow<ChatGroupState?> = _groupState

    /** Where each adopted group's account keys are kept ([ChatAccounts.of]); ChatGraph hands its own. */
    @Volatile
    var accountKeys: ChatAccountKeys? = null

    /** Delivery and read boundaries of the selected group's devices. */
    val reads = MutableStateFlow<Map<String, ChatReadEntry>>(emptyMap())

    /** The selected group's typing and read signals, as the feed relays them. */
    val receipts = TalkReceipts()

    /** When each member of the selected group was last seen, from the roster and the feed's presence. */
    val seenAt = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** The channel album review follows; retired while a selection change is under way. */
    data class ReviewSelection(val channelId: String, val generation: Long)

    @Volatile
    private var review: ReviewSelection? = null

    private val pushes = Channel<Unit>(Channel.CONFLATED)
    private val withdraws = Channel<Unit>(Channel.CONFLATED)
    private val lives = Channel<Unit>(Channel.CONFLATED)
    private val repairs = Channel<Unit>(Channel.CONFLATED)
    private val blobs = Channel<Unit>(Channel.CONFLATED)
    private val rosters = Channel<Unit>(Channel.CONFLATED)
    private val rosterPolls = Channel<Unit>(Channel.CONFLATED)
    private val outbox = Mutex()
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch(ChatSyncExceptionHandler(this)) { ChatSyncStartJob(process, this@ChatSync)(this) }
    }

    /** Asks the push loops to run now. */
    fun poke() {
        pushes.trySend(Unit)
        withdraws.trySend(Unit)
        blobs.trySend(Unit)
    }

    fun pokeLive() {
        lives.trySend(Unit)
        repairs.trySend(Unit)
    }

    fun pokeBlob(hexId: String) {
        blobs.trySend(Unit)
    }

    fun refreshRosterSoon() {
        rosters.trySend(Unit)
        rosterPolls.trySend(Unit)
    }

    fun reviewSelectionSnapshot(): ReviewSelection? = review

    fun adoptReview(group: String, generation: Long) {
        review = ReviewSelection(group, generation)
    }

    fun retireReviewSelection() {
        review = null
    }

    fun retireReviewChannel(group: String) {
        if (review?.channelId == group) review = null
    }

    fun applyReads(entries: List<ChatReadEntry>) {
        reads.value = entries.associateBy { it.device }
    }

    /** Pushes what this device marked (seen, heard) now. */
    fun pushStateNow() = poke()

    internal fun describe(e: Throwable): String = "${e.javaClass.simpleName}: ${e.message ?: "no message"}"

    private val owner get() = store.owner

    // ── roster ──

    /** Counts the selections this device moved to (a join, a switch, a channel made), each newer than a roster read asked before it. */
    private val moves = AtomicLong()

    /**
     * Reads the selected group from the server and adopts it: selection, fence, members. An answer asked before a move
     * adopted meanwhile is older than that move and is dropped, so the selection doesn't turn back to the channel left.
     */
    suspend fun loadRoster() {
        val asked = moves.get()
        when (val answer = remote.group()) {
            is ChatAnswer.Value -> if (moves.get() == asked) adoptGroup(answer.value)
            else -> report("event=chat roster unavailable answer=$answer")
        }
    }

    internal suspend fun adoptGroup(state: ChatGroupState, move: Boolean = false) {
        if (move) moves.incrementAndGet()
        store.select(state.group, state.generation)
        attachAccount(state.group, state.generation)
        val held = store.dao.groupFence(owner, state.group)
        store.dao.putGroupFence(
            (held ?: ChatGroupFenceRow(owner, state.group, state.generation)).copy(
                generation = state.generation, role = state.me.role, name = state.name, ownerLabel = state.ownerLabel,
                archived = state.archived, hidden = state.hidden,
            ),
        )
        val members = (state.members + state.me).associateBy { it.device }
        // Rewritten at once under the store's lock: an insert's author check never reads the roster half written.
        store.replaceMembers(
            state.former.map { ChatMemberRow(owner, it.device, "former", null, it.publicSpki, true) } +
                members.values.map { ChatMemberRow(owner, it.device, it.role, it.personName, it.publicSpki.orEmpty(), false) },
        )
        roster = members
        seenAt.value = members.values.mapNotNull { m -> m.seenAgoMs?.let { m.device to clock() - it } }.toMap()
        accountKeys?.put(state.group, ChatAccounts.of(state))
        _groupState.value = state
        adoptReview(state.group, state.generation)
        adoptMemberships(state.memberships)
        rosterChanged?.invoke()
    }

    /** Records each channel this device belongs to, keeping what is known of its generation. */
    suspend fun adoptMemberships(memberships: List<ChatMembership>) {
        for (m in memberships) {
            val held = store.dao.groupFence(owner, m.group)
            store.dao.putGroupFence(
                (held ?: ChatGroupFenceRow(owner, m.group, 0L)).copy(
                    role = m.role, name = m.groupName, latestSeq = m.latestSeq, ownerLabel = m.ownerLabel,
                    archived = m.archived, hidden = m.hidden,
                ),
            )
        }
    }

    // ── pull ──

    internal suspend fun pullLoop() {
        var failures = 0
        while (scope.isActive) {
            val row = store.selection()
            if (row?.groupId == null) {
                withTimeoutOrNull(idleMs) { rosters.receive() }
                loadRoster()
                continue
            }
            val account = attachAccount(row.groupId, row.generation)
            val cursor = account?.let { store.accountState?.progress(it) }
            // Until the content bound read at attach is reached, the account feed is read up to it without waiting.
            val cut = cursor?.contentThrough?.takeIf { cursor.contentAfter < it }
            val pull = ChatSyncPullAnswer(account.takeIf { cursor != null }, this, cursor?.contentAfter ?: row.cursor,
                cut != null, waitMs, cut, row)
            // The long poll wakes only on feed events: a roster refresh asked for meanwhile (an archive, a join)
            // ends it (null), so the roster is read at once instead of after up to 25 s.
            @Suppress("UNCHECKED_CAST")
            val answer = coroutineScope {
                val refresh = async { rosterPolls.receive() }
                ChatSyncInterruptible(pull, refresh)(this).also { refresh.cancel() }
            } as ChatAnswer<ChatFeedPage>?
            when (answer) {
                is ChatAnswer.Value -> {
                    failures = 0
                    applyPage(answer.value)
                    // A page the account state could not take is read again after a pause.
                    if (account != null && cursor != null && !runCatching { reconcile(account, cursor, answer.value) }
                            .onFailure { report("event=chat account state failed ${describe(it)}") }.getOrDefault(false)
                    ) delay(backoff(++failures))
                }
                is ChatAnswer.GroupChanged -> loadRoster()
                null -> Unit
                else -> delay(backoff(++failures))
            }
            if (rosters.tryReceive().isSuccess) loadRoster()
        }
    }

    /** The account state's scope for the selected channel, attached now when it is not yet. */
    private suspend fun attachAccount(group: String, generation: Long): AccountChannelScope? {
        val state = store.accountState ?: return null
        state.scope?.takeIf { it.groupId == group && it.generation == generation }?.let { return it }
        return state.capture(group, generation)?.takeIf { state.attach(it) }
    }

    /**
     * After an account feed page: its messages join the account's channel, the content cursor moves to the
     * page's end, the read state is pulled, and the history is published once both reached their bounds.
     */
    private suspend fun reconcile(scope: AccountChannelScope, cursor: AccountStateCursorRow, page: ChatFeedPage): Boolean {
        val state = store.accountState ?: return false
        val rows = page.events.filterIsInstance<ChatFeedEvent.Message>()
            .mapNotNull { e -> runCatching { ChatEnvelope.decodeEnvelope(e.envelope).id }.getOrNull()?.let { store.message(it) } }
        if (rows.isNotEmpty() && !state.associate(scope, rows)) return false
        val through = page.through?.takeIf { cursor.contentThrough == null || it == cursor.contentThrough }
        if (!state.contentProgress(scope, page.upTo, through) || !pullState(scope)) return false
        state.ready(scope)
        return true
    }

    /** Reads the account's read state of [scope] page by page, up to the bound of this pass. */
    private suspend fun pullState(scope: AccountChannelScope): Boolean {
        val state = store.accountState ?: return false
        val remote = stateRemote ?: return true
        while (true) {
            val cursor = state.progress(scope) ?: return false
            val through = cursor.stateThrough
            // A bound read in full moves on only once the history it belongs to is published.
            if (through != null && cursor.stateAfter >= through && !state.reconciled(scope)) return true
            val page = remote.pullState(scope, cursor.stateAfter, through?.takeIf { cursor.stateAfter < it }) ?: return false
            state.adopt(scope, cursor.stateAfter, page) ?: return false
            if (!page.more) return true
        }
    }

    /** Pushes the read state this device recorded for the attached channel. False when the server could not take it. */
    private suspend fun pushState(): Boolean {
        val state = store.accountState ?: return true
        val scope = state.scope ?: return true
        val remote = stateRemote ?: return true
        val due = state.due(scope)
        if (due.isEmpty()) return true
        val ack = remote.pushState(scope, due) ?: return false
        return state.settle(scope, due, ack)
    }

    /** Applies one feed page in seq order, then moves the cursor to the page's end. */
    internal suspend fun applyPage(page: ChatFeedPage) {
        val row = store.selection() ?: return
        val generation = page.generation ?: row.generation
        for (signal in page.signals) when (signal.kind) {
            ChatSignal.TYPING -> receipts.typing(signal.from, clock())
            ChatSignal.READ -> signal.through?.let { receipts.read(signal.from, it) }
        }
        page.presence?.let { seen -> seenAt.value += seen.mapNotNull { (device, ago) -> ago?.let { device to clock() - it } } }
        for (event in page.events.sortedWith(feedBySeq)) {
            runCatching { apply(event, generation) }
                .onFailure { report("event=chat feed event failed seq=${event.seq} ${describe(it)}") }
        }
        store.updateSync { if (page.upTo > it.cursor) it.copy(cursor = page.upTo) else null }
        if (page.calls) callsChanged?.invoke()
        if (page.runs) runsChanged?.invoke()
        if (page.library) libraryChanged?.invoke()
        if (page.signals.isNotEmpty() || page.presence != null) receiptsChanged?.invoke()
        if (page.marks) marksChanged?.invoke()
        if (page.translations || page.prefs) prefsChanged?.invoke()
        if (page.videoThreads.isNotEmpty() || page.videoThreadRead) videoThreadsChanged?.invoke()
        page.captions?.let { captionsChanged?.invoke(it) }
    }

    private suspend fun apply(event: ChatFeedEvent, generation: Long) {
        when (event) {
            is ChatFeedEvent.Message -> insertReceived(event, generation)
            is ChatFeedEvent.Chunk -> {
                val live = event.live && event.remainingLiveMs > 0
                val stored = store.putChunk(
                    event.id, event.idx, event.bytes, event.sig, event.auCount,
                    liveUntilMs = if (live) liveClock.nowMs() + event.remainingLiveMs else null,
                )
                val sink = liveSink
                if (live && sink != null && stored == ChatStore.ChunkStored.NEW) store.message(event.id)?.let { message ->
                    sink.onLiveChunk(message, ChatVoiceChunkRow(event.id, event.idx, event.bytes, false, event.sig, event.auCount), event.remainingLiveMs)
                }
            }
            is ChatFeedEvent.End -> ended(ChatEnvelope.decodeEnd(event.endJson).id, event.endJson, event.sig)
            is ChatFeedEvent.Blob -> blobs.trySend(Unit)
            is ChatFeedEvent.Roster -> if (event.group == store.selection()?.groupId) loadRoster()
            is ChatFeedEvent.Entries -> {
                val group = store.selection()?.groupId
                if (group != null) {
                    when (event.change.op) {
                        EntryOp.DELETE -> store.removeEntries(group, generation, event.change.messages, purge = false)
                        EntryOp.PURGE -> store.removeEntries(group, generation, event.change.messages, purge = true)
                        EntryOp.RESTORE -> restoreMessages(group, generation, event.change.messages)
                    }
                }
                store.entriesChanged()
            }
        }
    }

    /** Stores voice [id]'s end; a new one tells [liveSink] that the voice is through. */
    private suspend fun ended(id: String, endJson: String, endSig: String) {
        if (store.putEnd(id, endJson, endSig) == ChatStore.EndStored.NEW) liveSink?.let { sink -> store.message(id)?.let(sink::onLiveEnd) }
    }

    /**
     * Stores a message from the server after checking its envelope and its author's signature; an
     * author not yet in the roster gets one roster read first.
     */
    internal suspend fun insertReceived(
        event: ChatFeedEvent.Message,
        generation: Long,
        history: Boolean = false,
        restored: Boolean = false,
        prefetch: AccountChannelScope? = null,
    ): ChatStore.Stored? {
        val envelope = runCatching { ChatEnvelope.decodeEnvelope(event.envelope) }.getOrNull()
        val rule = envelope?.let { ChatEnvelope.validateEnvelope(it) } ?: if (envelope == null) "json" else null
        if (envelope == null || rule != null) {
            report("event=chat message refused seq=${event.seq} rule=$rule")
            return null
        }
        if (!attested(envelope.from, event.envelope, event.sig)) {
            report("event=chat message unattested id=${envelope.id}")
            return ChatStore.Stored.UNATTESTED
        }
        // A member's message ends their typing.
        receipts.stoppedTyping(envelope.from)
        val live = event.live && event.remainingLiveMs > 0 && !history
        val stored = store.insert(
            ChatStore.Insert(
                id = envelope.id, groupId = envelope.group, sender = envelope.from, epoch = envelope.epoch,
                authorSeq = envelope.seq, kind = envelope.kind, sentAtMs = envelope.sentAtMs,
                envelope = event.envelope, sig = event.sig, generation = generation,
                live = live, liveUntilMs = if (live) liveClock.nowMs() + event.remainingLiveMs else null,
                blobId = envelope.blob?.id, history = history, restored = restored, serverSeq = event.seq,
                receivedAtMs = if (history) clock() - event.ageMs else null,
            ),
            prefetch,
        )
        // This device's own message comes back with the seq the server gave it.
        if (stored == ChatStore.Stored.DUPLICATE && envelope.from == owner && store.message(envelope.id)?.serverSeq == null) {
            store.dao.setServerAccepted(owner, envelope.id, "uploaded", event.seq)
            store.entriesChanged()
        }
        return stored
    }

    private suspend fun attested(device: String, raw: String, sig: String): Boolean {
        var member = store.dao.members(owner).firstOrNull { it.device == device }
        if (member == null || member.publicSpki.isEmpty()) {
            loadRoster()
            member = store.dao.members(owner).firstOrNull { it.device == device }
        }
        val spki = member?.publicSpki?.takeIf { it.isNotEmpty() } ?: return false
        return runCatching { ChatEnvelope.verifyEnvelope(spki.fromBase64(), raw, sig) }.getOrDefault(false)
    }

    /** Reads the events of [ids] back from the server and puts them into their old slots. */
    suspend fun restoreMessages(group: String, generation: Long, ids: List<String>): Boolean {
        val answer = remote.entryEvents(group, ids)
        if (answer !is EntriesAnswer.Ok) return false
        // A deleted message stays stored hidden; it is let go so the restored one is stored again at its place.
        for (id in ids) store.message(id)?.takeIf { it.hidden }?.let { store.dao.deleteMessage(owner, id) }
        answer.value.page.events.filterIsInstance<ChatFeedEvent.Message>().sortedWith(messageBySeq).forEach {
            insertReceived(it, generation, restored = true)
        }
        store.entriesChanged()
        return true
    }

    /** The lowest server seq held for the selected channel. */
    suspend fun historyFloor(): Long? {
        val (group, generation) = store.groupSelection() ?: return null
        return store.dao.minServerSeq(owner, group, generation)
    }

    /** Reads one page of history below [historyFloor], newest first, so each goes below the last. */
    suspend fun loadOlder(): Older {
        val scope = store.accountState?.scope ?: return Older.UNAVAILABLE
        val before = historyFloor() ?: Long.MAX_VALUE
        val page = (remote.accountHistory(scope, before, 50) as? ChatAnswer.Value)?.value ?: return Older.UNAVAILABLE
        page.events.filterIsInstance<ChatFeedEvent.Message>().sortedWith(messageBySeqDesc).forEach {
            insertReceived(it, scope.generation, history = true)
        }
        return if (page.more) Older.MORE else Older.DONE
    }

    /**
     * Reads the newest page of the account's history of each of [groups] it never attached, oldest first, into
     * the store, and joins it to the account's channel; stops as soon as [allowed] no longer holds.
     */
    suspend fun prefetchHistory(groups: List<String>, allowed: () -> Boolean, historyRemote: ChatRemote) {
        val state = store.accountState ?: return
        for (group in groups) {
            if (!allowed()) return
            val generation = store.dao.groupFence(owner, group)?.takeIf { it.role != null && it.generation > 0 }?.generation ?: continue
            if (state.attachedBefore(group, generation)) continue
            val scope = state.capture(group, generation) ?: return
            val page = (historyRemote.accountHistory(scope, Long.MAX_VALUE, PREFETCH_PAGE) as? ChatAnswer.Value)?.value ?: continue
            val rows = mutableListOf<ChatMessageRow>()
            for (event in page.events.filterIsInstance<ChatFeedEvent.Message>().sortedWith(prefetchBySeq)) {
                if (!allowed()) return
                val stored = insertReceived(event, generation, history = true, prefetch = scope)
                if (stored == ChatStore.Stored.NEW || stored == ChatStore.Stored.DUPLICATE) {
                    runCatching { ChatEnvelope.decodeEnvelope(event.envelope).id }.getOrNull()?.let { store.message(it) }?.let(rows::add)
                }
            }
            state.prefetchAssociate(scope, rows)
        }
    }

    // ── push ──

    internal suspend fun pushLoop() {
        var failures = 0
        while (scope.isActive) {
            val ok = runCatching { pushOnce() }
                .onFailure { report("event=chat push failed ${describe(it)}") }.getOrDefault(false)
            // A failed push is tried again after its backoff, not after the next poke or idle wait.
            if (ok) {
                failures = 0
                withTimeoutOrNull(idleMs) { pushes.receive() }
            } else delay(backoff(++failures))
        }
    }

    internal suspend fun liveLoop() {
        while (scope.isActive) {
            lives.receive()
            runCatching { pushOnce() }.onFailure { report("event=chat live push failed ${describe(it)}") }
        }
    }

    /** A message's live budget: the time left on its own deadline, on the live clock (0 when it has none or it has passed). */
    private fun remaining(until: Long?, now: Long): Long = ((until ?: now) - now).coerceIn(0L, TalkPolicy.LIVE_WINDOW_MS)

    /**
     * Pushes this device's messages that are still live, each with its remaining budget, then the fresh chunks of its
     * still-live voices over the live lane with theirs. False when the server could not be reached. Runs under [outbox].
     */
    private suspend fun pushLive(): Boolean {
        val now = liveClock.nowMs()
        for (row in store.dao.liveVoicesToPush(owner, clock() - TalkPolicy.LIVE_WINDOW_MS, PUSH_BATCH)) {
            if (row.kind == "withdraw" || row.sender != owner || row.hidden || row.state == "draft") continue
            val budget = remaining(row.liveUntilMs, now).takeIf { it > 0 } ?: continue
            val answer = remote.pushMessages(budget, listOf(ChatPushMessage(row.id, row.envelope, row.sig)))
            if (answer !is ChatAnswer.Value) return false
            settle(answer.value)
        }
        val voices = store.dao.liveVoicesWithFreshChunks(owner, PUSH_BATCH, now).filter { it.sender == owner && it.serverSeq != null }
            .associateBy { it.id }
        for (chunk in store.dao.liveChunks(owner, now, LIVE_CHUNKS)) {
            val voice = voices[chunk.messageId] ?: continue
            if (chunk.uploaded) continue
            when (remote.putChunkLive(chunk.messageId, chunk.idx, chunk.bytes, chunk.auCount, chunk.sig, remaining(chunk.liveUntilMs ?: voice.liveUntilMs, now))) {
                ChatPut.Accepted, ChatPut.Duplicate -> store.dao.setChunkUploaded(chunk.messageId, chunk.idx)
                is ChatPut.Refused -> report("event=chat chunk refused id=${chunk.messageId} idx=${chunk.idx}")
                is ChatPut.Retry -> return false
            }
        }
        return true
    }

    /**
     * Pushes what is still live as [pushLive] does, then this device's other waiting messages, voice chunks and ends as
     * ordinary sends (no live window). False when the server could not be reached.
     */
    internal suspend fun pushOnce(): Boolean = outbox.withLock {
        if (!pushLive()) return@withLock false
        // What turned live since (a voice begun meanwhile) is left to the live loop, which its store poked.
        val now = liveClock.nowMs()
        while (true) {
            val rows = store.dao.messagesToPush(owner, PUSH_BATCH)
                .filter { it.kind != "withdraw" && it.sender == owner && remaining(it.liveUntilMs, now) == 0L }
            if (rows.isEmpty()) break
            val answer = remote.pushMessages(0L, rows.map { ChatPushMessage(it.id, it.envelope, it.sig) })
            if (answer !is ChatAnswer.Value) return@withLock false
            settle(answer.value)
            if (rows.size < PUSH_BATCH) break
        }
        for (chunk in store.dao.chunksToUpload(owner, PUSH_BATCH)) {
            val message = store.message(chunk.messageId) ?: continue
            if (message.serverSeq == null || remaining(message.liveUntilMs, now) > 0) continue
            when (remote.putChunk(chunk.messageId, chunk.idx, chunk.bytes, chunk.auCount, chunk.sig, 0L)) {
                ChatPut.Accepted, ChatPut.Duplicate -> store.dao.setChunkUploaded(chunk.messageId, chunk.idx)
                is ChatPut.Refused -> report("event=chat chunk refused id=${chunk.messageId} idx=${chunk.idx}")
                is ChatPut.Retry -> return@withLock false
            }
        }
        // An own end the server found incomplete goes again once all its chunks are up.
        for (row in store.dao.ownEndsToRearm(owner, PUSH_BATCH)) {
            if (row.sender == owner && row.endIncomplete && store.dao.chunks(row.id).all { it.uploaded }) store.dao.setEndPending(owner, row.id)
        }
        // Page by page: received voices' ends wait among them too, so an own end may come after a page of theirs.
        var after = Long.MIN_VALUE
        do {
            val ends = store.dao.endsToUploadAfter(owner, after, PUSH_BATCH)
            for (row in ends) {
                if (row.sender != owner || row.serverSeq == null) continue
                when (val put = remote.putEnd(row.id, row.endJson ?: continue, row.endSig ?: continue)) {
                    ChatPut.Accepted, ChatPut.Duplicate -> store.dao.setEndUploaded(owner, row.id)
                    is ChatPut.Refused -> if (put.code == "end_incomplete") store.dao.setEndIncomplete(owner, row.id) else store.dao.setEndRefused(owner, row.id)
                    is ChatPut.Retry -> return@withLock false
                }
            }
            after = ends.lastOrNull()?.arrivalSeq ?: after
        } while (ends.size == PUSH_BATCH)
        pushState()
    }

    /** Records the server's answer to each pushed message. */
    private suspend fun settle(results: List<ChatPushResult>) {
        for (r in results) {
            when {
                r.seq != null -> store.dao.setServerAccepted(owner, r.id, "uploaded", r.seq)
                r.purged -> store.message(r.id)?.let {
                    store.dao.insertTombstone(ChatTombstoneRow(owner, it.groupId, it.generation, it.id, clock()))
                    store.discard(it, clock())
                }
                else -> {
                    store.dao.setServerAccepted(owner, r.id, "refused", null)
                    report("event=chat push refused id=${r.id} error=${r.error}")
                }
            }
        }
        // The conversation reads the accepted (or refused) messages again.
        store.entriesChanged()
    }

    internal suspend fun withdrawLoop() {
        while (scope.isActive) {
            runCatching {
                outbox.withLock {
                    val rows = store.dao.withdrawsToPush(owner, PUSH_BATCH).filter { it.sender == owner }
                    if (rows.isNotEmpty()) {
                        val answer = remote.pushWithdraws(rows.map { ChatPushMessage(it.id, it.envelope, it.sig) })
                        if (answer is ChatAnswer.Value) settle(answer.value)
                    }
                }
            }.onFailure { report("event=chat withdraw push failed ${describe(it)}") }
            withTimeoutOrNull(idleMs) { withdraws.receive() }
        }
    }

    /**
     * Takes [ids] that the server has no seq for out of the outbox; returns those it could not
     * take back, because they were sent meanwhile.
     */
    suspend fun cancelUnsent(group: String, generation: Long, ids: List<String>): List<String> = outbox.withLock {
        val held = mutableListOf<String>()
        for (id in ids) {
            val row = store.message(id)
            if (row == null) {
                store.deletePendingSend(id)
            } else if (row.serverSeq == null && row.groupId == group && row.generation == generation) {
                store.discard(row, clock())
            } else {
                held += id
            }
        }
        store.entriesChanged()
        held
    }

    // ── blobs and voice repair ──

    internal suspend fun blobLoop() {
        while (scope.isActive) {
            runCatching { blobsOnce() }.onFailure { report("event=chat blobs failed ${describe(it)}") }
            withTimeoutOrNull(idleMs) { blobs.receive() }
        }
    }

    /** Uploads this device's blobs, then fetches the blobs that stored messages name. */
    internal suspend fun blobsOnce() {
        for (blob in store.dao.blobsToUpload(owner, PUSH_BATCH)) {
            val bytes = store.chatRoot?.let { java.io.File(it, blob.path) }?.takeIf { it.isFile }?.readBytes() ?: continue
            when (remote.putBlob(blob.blobId, blob.mime, blob.sha256, bytes)) {
                ChatPut.Accepted, ChatPut.Duplicate -> store.dao.setBlobUploaded(owner, blob.blobId)
                is ChatPut.Refused -> report("event=chat blob refused id=${blob.blobId}")
                is ChatPut.Retry -> return
            }
        }
        val root = store.chatRoot ?: return
        for (row in store.dao.blobsToFetch(owner, PUSH_BATCH)) {
            val ref = runCatching { ChatEnvelope.decodeEnvelope(row.envelope).blob }.getOrNull() ?: continue
            val payload = remote.getBlob(ref.id) as? ChatBlobPayload.Bytes ?: continue
            if (payload.value.size.toLong() != ref.size || ChatEnvelope.sha256Hex(payload.value) != ref.sha256) continue
            val path = ChatStore.incarnationPath(ref.id, ref.mime)
            val part = java.io.File(root, "$path.part").apply { parentFile?.mkdirs(); writeBytes(payload.value) }
            val token = store.reserveFor(ref.size, "blob")
            try {
                if (store.adoptBlobFile(ChatBlobRow(ref.id, owner, ref.mime, path, ref.size, ref.sha256, true, false, clock()), token, part)) blobStored?.invoke()
            } finally {
                store.releaseToken(token)
                part.delete()
            }
        }
    }

    /** Fetches the missing chunks and the end of voices from other devices that are not complete. */
    internal suspend fun recoveryLoop() {
        while (scope.isActive) {
            runCatching { repairVoices() }.onFailure { report("event=chat voice repair failed ${describe(it)}") }
            withTimeoutOrNull(idleMs) { repairs.receive() }
        }
    }

    internal suspend fun repairVoices() {
        for (row in store.incompleteVoices(Long.MIN_VALUE, PUSH_BATCH)) {
            if (row.sender == owner || row.serverSeq == null) continue
            val inventory = (remote.voiceState(row.id) as? ChatAnswer.Value)?.value ?: continue
            val endJson = inventory.endJson
            val endSig = inventory.endSig
            if (endJson != null && endSig != null) ended(row.id, endJson, endSig)
            val held = store.dao.chunkIndices(row.id).toSet()
            val wanted = inventory.expected?.let { 0 until it } ?: inventory.have
            for (idx in wanted) {
                if (idx in held) continue
                val chunk = remote.getChunk(row.id, idx) as? ChatPayload.Bytes ?: continue
                store.putChunk(row.id, idx, chunk.value, chunk.sig, chunk.auCount)
            }
        }
    }

    // ── trim ──

    internal suspend fun trimLane() {
        store.trims.collect(ChatSyncTrimCollector(this, Ref.LongRef()))
    }

    /** Drops the oldest unpinned rows older than a day (own voices after a week) from groups near the row limit. */
    internal suspend fun runTrim(): Int {
        val now = clock()
        var dropped = 0
        for (group in store.dao.groupsOver(owner, store.metadataLimit - TRIM_BATCH)) {
            // Other groups' older candidates can fill a page: page on until this group's batch is found.
            val rows = ArrayList<ChatMessageRow>()
            var after = Long.MIN_VALUE
            while (rows.size < TRIM_BATCH) {
                val page = store.dao.trimCandidates(owner, after, now - DAY_MS, now - 7 * DAY_MS, TRIM_BATCH)
                if (page.isEmpty()) break
                page.filterTo(rows) { it.groupId == group && it.serverSeq != null }
                after = page.last().arrivalSeq
            }
            dropped += store.dropRows(rows.take(TRIM_BATCH), now)
        }
        return dropped
    }

    private fun backoff(failures: Int): Long = (1_000L shl minOf(failures, 5)).coerceAtMost(30_000L)
}
