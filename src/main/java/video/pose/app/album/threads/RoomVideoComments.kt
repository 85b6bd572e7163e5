package video.pose.app.album.threads

import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.ClipKey
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.artifactKey
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import video.pose.app.ui.album.player.comments.ThreadMoment

/**
 * The comment threads of videos kept in Room, one namespace per signed-in device and account.
 * Reads come from the stored items with the server's live items cached beside them; writes are
 * queued as ops that a single sync loop sends, and the loop also pulls the cards and read state of
 * the scopes on screen. Marks are written through [marks], whose sync carries their thread part.
 */
class RoomVideoComments internal constructor(
    internal val db: PoseV2Database,
    private val remote: VideoThreadsRemote,
    internal val marks: RunMarks,
    internal val voiceovers: RunVoiceovers,
    private val principal: () -> SpeechPrincipal?,
    private val capability: StateFlow<ThreadCapability>,
    parent: CoroutineScope,
    internal val wallMs: () -> Long = { System.currentTimeMillis() },
    internal val debounceMs: Long = 250L,
    internal val beforePublish: () -> Unit = {},
) : VideoComments {
    internal val dao: VideoThreadDao get() = db.videoThreadDao()
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.IO)
    private val kick = Channel<Unit>(Channel.CONFLATED)
    private val handles = ConcurrentHashMap<String, BoundState>()
    private val caches = ConcurrentHashMap<String, MutableStateFlow<Map<String, ThreadItem.Live>>>()
    private val cardScopes: MutableSet<ThreadScope> = ConcurrentHashMap.newKeySet()

    /** Handles with subscribers, by handle key, with the video and scope they show. */
    internal val open = ConcurrentHashMap<String, Pair<VideoKey, ThreadScope?>>()

    /** Thread pages fetched for a handle, as "handle#section". */
    internal val opened = ConcurrentHashMap<String, Long>()

    /** The server's latest preview of each card, as "ns|threadId". */
    internal val latestPreviews = ConcurrentHashMap<String, LatestPreview>()

    /** The camera whose poster each card shows, as "ns|threadId". */
    internal val posters = ConcurrentHashMap<String, String>()

    /** One comment list: its flow, the principal it was opened for, and whether that still holds. */
    class BoundState internal constructor(
        internal val sk: String,
        internal val key: VideoKey,
        internal val scope: ThreadScope?,
        internal val p: SpeechPrincipal,
    ) {
        internal val mutable = MutableStateFlow(CommentsState(loading = true))
        internal val lock = Any()
        @Volatile internal var valid = true
    }

    /** The local half of a thread's state: its open ops, read cutoffs, newest ordinals and card. */
    data class Local(
        val ops: List<VideoThreadOpRow>,
        val cutoffs: List<VideoThreadCutoffRow>,
        val latest: Map<Section, Long>,
        val locked: Boolean,
        val card: VideoThreadCardRow?,
    )

    init {
        scope.launch { syncLoop() }
        // A new principal invalidates the handles of the old one, and its drafts freeze.
        scope.launch {
            PrincipalsFlow(capability, this@RoomVideoComments).collect(PokeCollector<SpeechPrincipal?>(this@RoomVideoComments))
        }
    }

    internal fun currentPrincipal(): SpeechPrincipal? = principal()

    internal fun ns(p: SpeechPrincipal): String = threadNamespace(p.deviceId, p.accountId)

    internal fun capabilityNow(): Boolean = capability.value.enabledFor(currentPrincipal())

    internal fun poke() {
        kick.trySend(Unit)
    }

    internal fun cache(ns: String, key: VideoKey): MutableStateFlow<Map<String, ThreadItem.Live>> =
        caches.getOrPut("$ns|${key.id}") { MutableStateFlow(emptyMap()) }

    /** Handles opened for another principal stop publishing. */
    internal fun fenceHandles() {
        val p = currentPrincipal()
        handles.values.forEach { if (it.p != p) it.valid = false }
    }

    internal fun cardsOf(ns: String, scope: ThreadScope): Flow<List<VideoThreadCardModel>> {
        cardScopes += scope
        poke()
        return dao.cardsOf(ns, scope.group, scope.generation).flatMapLatest { rows ->
            CardsOfMapFlow(combine(marks.marks, voiceovers.voiceovers, ::Pair), this, rows.filterNot { it.hidden }, ns, scope)
        }
    }

    /** The cards of [scope], for the principal signed in when collected. */
    internal fun cardsFlow(scope: ThreadScope): Flow<List<VideoThreadCardModel>> =
        flow { emit(currentPrincipal()) }.flatMapLatest { cardsFlowOwn(it, scope) }

    override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> {
        val p = currentPrincipal() ?: return MutableStateFlow(CommentsState(error = "signed_out"))
        val sk = "${ns(p)}|${key.id}|${scope?.group.orEmpty()}|${scope?.generation ?: 0}"
        val state = handles.compute(sk) { _, held ->
            if (held != null && held.valid && held.p == p) held
            else BoundState(sk, key, scope, p).also { fresh -> this.scope.launch { boundStateStart(fresh) } }
        }!!
        return state.mutable.asStateFlow()
    }

    internal fun stateFlow(key: VideoKey, scope: ThreadScope?, p: SpeechPrincipal): Flow<CommentsState> {
        val ns = ns(p)
        val run = RunKey(key.riderId, ClipKey(key.sessionId, key.runId))
        val items = dao.itemsOf(ns, key.riderId, key.sessionId, key.runId)
        val seen = items.flatMapLatest { rows -> flow<Any?> { emitSeen(this, ns, rows) } }
        fetchPage(p, key, scope, null, null)
        return combine(items, dao.openOpsOf(ns, key.riderId, key.sessionId, key.runId), cache(ns, key), seen,
            marks.marks.map { it[run].orEmpty() }) { rows, ops, live, seenKeys, runMarks ->
            @Suppress("UNCHECKED_CAST")
            state(rows, ops, live, seenKeys as Set<String>, runMarks, p)
        }
    }

    private fun state(
        rows: List<VideoThreadItemRow>,
        ops: List<VideoThreadOpRow>,
        live: Map<String, ThreadItem.Live>,
        seen: Set<String>,
        runMarks: List<RunMark>,
        p: SpeechPrincipal,
    ): CommentsState {
        val shown = rows.filterNot { it.deleted }.sortedBy { it.ordinal }.mapNotNull { row ->
            val ref = ThreadMerge.refOf(row) ?: return@mapNotNull null
            val item = live[ref.key] ?: liveOf(row, ref, runMarks.firstOrNull { it.id == row.sourceId && !it.deleted })
            val op = ops.lastOrNull { it.refKind == ref.kind.wire && it.refId == ref.id && it.type != ThreadOpType.DRAFT.name }
            val mine = row.authorAccount == p.accountId
            CommentRow(
                key = ref.key, ref = ref, item = item, draft = null, state = rowState(op),
                unread = if (mine) false else ref.key !in seen, bodyPending = item == null,
                conflictCurrent = op?.takeIf { it.status == ThreadOpStatus.CONFLICT.name }?.error,
                createdAtMs = row.createdAtMs,
            ) to row
        }
        // Marks posted here show while their thread item is still on its way.
        val posting = ops.filter { it.type == ThreadOpType.MARK_META.name && it.status == ThreadOpStatus.PENDING.name }
            .filter { op -> shown.none { it.first.ref?.id == op.refId } }
            .mapNotNull { op -> draftOf(op)?.let { CommentRow(op.operationId, null, null, it, RowState.SENDING, false, createdAtMs = op.createdAtMs) to null } }
        val all = shown + posting
        val whole = all.filter { (_, row) -> row?.section == Section.WHOLE.wire }.map { it.first }
        val timed = all.filterNot { (_, row) -> row?.section == Section.WHOLE.wire }.map { it.first }
        val recordings = shown.filter { (_, row) -> RecordingType.of(row.recordingType)?.isRecording == true }
        val unread = shown.filter { it.first.unread == true }
        return CommentsState(
            whole = whole, timed = timed, count = shown.size, unread = unread.size,
            firstUnreadRef = unread.firstOrNull()?.first?.ref, recordingCount = recordings.size,
            newestRecordingRef = recordings.maxByOrNull { it.second.ordinal }?.first?.ref,
            newestRecordingType = recordings.maxByOrNull { it.second.ordinal }?.second?.recordingType?.let(RecordingType::of),
            threadId = rows.firstOrNull()?.threadId,
        )
    }

    private fun rowState(op: VideoThreadOpRow?): RowState = when (op?.status) {
        ThreadOpStatus.PENDING.name, ThreadOpStatus.SENDING.name -> RowState.SENDING
        ThreadOpStatus.FAILED.name -> RowState.FAILED
        ThreadOpStatus.FROZEN.name -> RowState.FROZEN
        ThreadOpStatus.CONFLICT.name -> RowState.CONFLICT
        else -> RowState.LIVE
    }

    /** A stored mark row with the local mark's text, as the list shows it before the server's copy arrives. */
    private fun liveOf(row: VideoThreadItemRow, ref: ThreadRef, mark: RunMark?): ThreadItem.Live? {
        if (ref.kind != RefKind.MARK || mark == null) return null
        val scope = AnchorScope.of(row.anchorScope) ?: return null
        val start = if (scope == AnchorScope.VIDEO) null else ThreadMoment(row.cameraId, row.streamId, row.sourcePtsUs)
        return runCatching {
            ThreadItem.Live(
                ref, row.ordinal, row.publicationSeq, ItemOrigin.of(row.origin) ?: ItemOrigin.LIVE, row.revision, row.sourceSeq,
                ThreadAuthor(row.authorDevice, row.authorAccount, row.authorName), row.createdAtMs, ThreadAnchor(scope, start, null),
                emptyList(), row.replyKind?.let { kind -> RefKind.of(kind)?.let { ThreadRef(it, row.replyId ?: return@let null) } },
                ItemBody.Mark(mark.text, mark.drawing?.encode(), null),
            )
        }.getOrNull()
    }

    private fun draftOf(op: VideoThreadOpRow): CommentDraft? = runCatching {
        val key = VideoKey(op.riderId, op.sessionId, op.runId)
        DraftCodec.decode(Json.parseToJsonElement(op.body).jsonObject.getValue("draft").toString(), key)
    }.getOrNull()

    override fun markSeen(key: VideoKey, scope: ThreadScope?, refs: List<ThreadRef>) {
        if (scope == null || refs.isEmpty()) return
        val p = currentPrincipal() ?: return
        this.scope.launch {
            val added = kotlin.jvm.internal.Ref.BooleanRef()
            markSeenRefs(refs, this@RoomVideoComments, ns(p), key, scope, added)
            if (added.element) poke()
        }
    }

    override suspend fun loadDraft(key: VideoKey): CommentDraft? {
        val p = currentPrincipal() ?: return null
        return dao.metaFor(ns(p), ThreadOpType.DRAFT.name, key.riderId, key.sessionId, key.runId, DRAFT_REF)
            ?.let { DraftCodec.decode(it.body, key) }
    }

    override suspend fun saveDraft(draft: CommentDraft): CommentDraft {
        val p = currentPrincipal() ?: return draft
        val ns = ns(p)
        val held = dao.metaFor(ns, ThreadOpType.DRAFT.name, draft.key.riderId, draft.key.sessionId, draft.key.runId, DRAFT_REF)
        val saved = draft.copy(principal = p)
        dao.putOp(
            opRow(ns, saved, ThreadOpType.DRAFT, ThreadOpStatus.DRAFT, DraftCodec.encode(saved), held?.localOrder ?: (dao.maxOrder(ns) + 1))
                .copy(refKind = null, refId = DRAFT_REF, operationId = held?.operationId ?: saved.operationId),
        )
        return saved
    }

    override suspend fun discardDraft(key: VideoKey, itemId: String) {
        val p = currentPrincipal() ?: return
        val ns = ns(p)
        dao.metaFor(ns, ThreadOpType.DRAFT.name, key.riderId, key.sessionId, key.runId, DRAFT_REF)
            ?.takeIf { DraftCodec.decode(it.body, key)?.itemId == itemId }
            ?.let { dao.deleteOp(ns, it.operationId) }
    }

    override suspend fun postComment(draft: CommentDraft): CommentWrite {
        val p = currentPrincipal() ?: return CommentWrite.Frozen
        if (!capabilityNow()) return CommentWrite.Unsupported
        if (draft.kind != DraftKind.MARK) return CommentWrite.Unsupported
        if (draft.anchorScope == AnchorScope.RANGE) return CommentWrite.Invalid("mark scope")
        val ns = ns(p)
        val ext = ThreadWireCodec.markExtension(draft.operationId, draft.anchorScope, draft.mentions, draft.replyTo).toString()
        val existing = dao.metaFor(ns, ThreadOpType.DRAFT.name, draft.key.riderId, draft.key.sessionId, draft.key.runId, DRAFT_REF)
        return try {
            marks.addThreaded(
                ClipKey(draft.key.sessionId, draft.key.runId), draft.key.riderId, draft.moment.cameraId, draft.moment.streamId,
                draft.moment.sourcePtsUs, draft.text, MarkDrawing.decode(draft.drawing),
                draft.itemId, draft.anchorScope.wire,
            ) { source -> postCommentAction(draft.principal ?: source, source, this, ns, draft, ext, existing) }
            poke()
            CommentWrite.Queued(ThreadRef(RefKind.MARK, draft.itemId))
        } catch (e: CancellationException) {
            throw e
        } catch (_: PrincipalChanged) {
            CommentWrite.Frozen
        } catch (e: IllegalStateException) {
            CommentWrite.Invalid(e.message ?: "unavailable")
        }
    }

    override suspend fun editComment(
        key: VideoKey, scope: ThreadScope, ref: ThreadRef,
        text: String?, mentions: List<String>?, replyTo: ThreadRef?, clearReply: Boolean,
    ): CommentWrite = queue(key, scope, ref, ThreadOpType.PATCH) { op, revision ->
        ThreadWireCodec.patchBody(op, key, scope, ref, revision, text, mentions, replyTo, null, replyTo != null || clearReply)
    }

    override suspend fun moveComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef, moment: ThreadMoment): CommentWrite =
        queue(key, scope, ref, ThreadOpType.PATCH) { op, revision ->
            ThreadWireCodec.patchBody(op, key, scope, ref, revision, null, null, null, moment, false)
        }

    override suspend fun deleteComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef): CommentWrite =
        queue(key, scope, ref, ThreadOpType.DELETE) { op, _ -> ThreadWireCodec.deleteBody(op, key, scope, ref) }

    /** Queues one write on a stored item; a later write of the same item expects the revision the earlier one leaves. */
    private suspend fun queue(
        key: VideoKey, scope: ThreadScope, ref: ThreadRef, type: ThreadOpType,
        body: (String, Long) -> String,
    ): CommentWrite {
        val p = currentPrincipal() ?: return CommentWrite.Frozen
        if (!capabilityNow()) return CommentWrite.Unsupported
        val ns = ns(p)
        val held = fetchItem(ns, VideoThreadTarget(key, scope, ref, false), ref) ?: return CommentWrite.Gone
        if (held.deleted) return CommentWrite.Gone
        val operationId = UUID.randomUUID().toString()
        db.withTransaction {
            dao.putOp(
                VideoThreadOpRow(
                    ns, operationId, type.name, key.riderId, key.sessionId, key.runId, ref.kind.wire, ref.id, held.threadId,
                    body(operationId, held.revision), ThreadOpStatus.PENDING.name, null, p.accountId, p.bindingVersion,
                    scope.group, scope.generation, dao.maxOrder(ns) + 1, wallMs(),
                ),
            )
        }
        poke()
        return CommentWrite.Queued(ref)
    }

    override fun loadOlder(key: VideoKey, scope: ThreadScope?, section: Section) {
        val p = currentPrincipal() ?: return
        if (scope == null) return
        val ns = ns(p)
        this.scope.launch {
            // Pages back from the oldest item of the section held here.
            val oldest = dao.itemsOf(ns, key.riderId, key.sessionId, key.runId).first()
                .filter { it.section == section.wire }.minOfOrNull { it.ordinal }
            fetchPage(p, key, scope, section, oldest)
        }
    }

    override suspend fun locate(key: VideoKey, scope: ThreadScope, ref: ThreadRef): CommentRow? {
        val p = currentPrincipal() ?: return null
        val envelope = (remote.item(p, key, scope, ref) as? ThreadAnswer.Ok)?.value ?: return null
        apply(ns(p), key, envelope)
        val live = envelope.item as? ThreadItem.Live ?: return null
        return CommentRow(ref.key, ref, live, null, RowState.LIVE, null, highlight = true, createdAtMs = live.createdAtMs)
    }

    override suspend fun readAll(scope: ThreadScope, throughLocalSequence: Long?) {
        val p = currentPrincipal() ?: return
        readAllPage(throughLocalSequence, ns(p), scope, UUID.randomUUID().toString(), p)
        poke()
    }

    override suspend fun probeThreadOpen(key: VideoKey, scope: ThreadScope): ThreadOpenState {
        val p = currentPrincipal() ?: return ThreadOpenState.UNKNOWN
        val answer = (remote.thread(p, key, scope, Section.TIMED, null, null, 1) as? ThreadAnswer.Refused) ?: return ThreadOpenState.UNKNOWN
        return if (answer.refusal.status == 404 || answer.refusal.status == 410) ThreadOpenState.GONE else ThreadOpenState.UNAVAILABLE
    }

    /** The target with the section of the item it names, and the moment that item is anchored at. */
    suspend fun resolveTarget(requested: VideoThreadTarget): Pair<VideoThreadTarget, ThreadMoment?> {
        val p = currentPrincipal() ?: return requested to null
        val ref = requested.ref ?: return requested to null
        val row = fetchItem(ns(p), requested, ref)?.takeUnless { it.deleted } ?: return requested to null
        val section = Section.entries.firstOrNull { it.wire == row.section }
        val moment = if (row.anchorScope == AnchorScope.VIDEO.wire) null else ThreadMoment(row.cameraId, row.streamId, row.sourcePtsUs)
        return requested.copy(section = section ?: requested.section) to moment
    }

    /** The thread part each listed mark's upload carries, from the mark's pending thread op. */
    suspend fun markExtensions(rows: List<video.pose.app.album.RunMarkRow>): Map<List<String>, JsonObject> =
        rows.mapNotNull { row ->
            val op = dao.metasAnyNs(ThreadOpType.MARK_META.name, row.riderId, row.sessionId, row.runId, row.id)
                .lastOrNull { it.status == ThreadOpStatus.PENDING.name } ?: return@mapNotNull null
            extOf(op)?.let { row.artifactKey() to it }
        }.toMap()

    /**
     * Whether a voiceover's upload waits, and the thread part it carries: a voiceover with no thread
     * op goes as before; one whose op another principal wrote is held, and that op freezes.
     */
    suspend fun voiceoverGate(row: video.pose.app.album.RunVoiceoverRow): video.pose.app.album.ThreadCreateGate {
        val metas = dao.metasAnyNs(ThreadOpType.VOICEOVER_META.name, row.riderId, row.sessionId, row.runId, row.id)
        if (metas.isEmpty()) return video.pose.app.album.ThreadCreateGate.LEGACY
        val p = currentPrincipal()
        val mine = metas.filter { p != null && it.ns == ns(p) && it.accountId == p.accountId && it.bindingVersion == p.bindingVersion }
        val op = mine.lastOrNull { it.status == ThreadOpStatus.PENDING.name }
        if (op == null) {
            RoomVideoCommentsVoiceoverGate(metas - mine.toSet(), this)()
            return video.pose.app.album.ThreadCreateGate(hold = true, extension = null)
        }
        return video.pose.app.album.ThreadCreateGate(hold = false, extension = extOf(op))
    }

    private fun extOf(op: VideoThreadOpRow): JsonObject? =
        runCatching { Json.parseToJsonElement(op.body).jsonObject["ext"] as? JsonObject }.getOrNull()

    /** The op row of a draft's write. */
    internal fun opRow(ns: String, draft: CommentDraft, type: ThreadOpType, status: ThreadOpStatus, body: String, localOrder: Long): VideoThreadOpRow {
        val p = draft.principal ?: currentPrincipal()
        return VideoThreadOpRow(
            ns, draft.operationId, type.name, draft.key.riderId, draft.key.sessionId, draft.key.runId,
            if (draft.kind == DraftKind.MARK) RefKind.MARK.wire else RefKind.VOICEOVER.wire, draft.itemId, null, body,
            status.name, null, p?.accountId.orEmpty(), p?.bindingVersion ?: 0L, draft.scope?.group, draft.scope?.generation,
            localOrder, wallMs(),
        )
    }

    /** The body of a mark's thread op: the draft it came from and the extension its upload carries. */
    internal fun metaBody(draft: CommentDraft, ext: String): String = buildJsonObject {
        put("draft", Json.parseToJsonElement(DraftCodec.encode(draft)))
        put("ext", Json.parseToJsonElement(ext))
    }.toString()

    // ——— sync ————————————————————————————————————————————————————————————————

    /** Fetches a page of [key]'s thread; with no [scope] (no channel open in talk) the video's own thread, which settles marks posted there. */
    private fun fetchPage(p: SpeechPrincipal, key: VideoKey, scope: ThreadScope?, section: Section?, before: Long?) {
        this.scope.launch {
            val answer = try {
                remote.thread(p, key, scope, section ?: Section.TIMED, before, null)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return@launch
            }
            val page = (answer as? ThreadAnswer.Ok)?.value ?: return@launch
            if (currentPrincipal() != p) return@launch
            val ns = ns(p)
            db.withTransaction {
                FetchPageBlock(ns, page, this@RoomVideoComments)()
                page.thread.id?.let { tid -> applyItemsAccepted(page.items, ns, tid, key) }
            }
            remember(ns, key, page.thread, page.items)
        }
    }

    private suspend fun apply(ns: String, key: VideoKey, envelope: ItemEnvelope) {
        db.withTransaction {
            applyEnvelopeStep(ns, envelope)()
            envelope.thread.id?.let { tid -> applyItemsAccepted(listOf(envelope.item), ns, tid, key) }
        }
        remember(ns, key, envelope.thread, listOf(envelope.item))
    }

    private fun remember(ns: String, key: VideoKey, thread: ThreadHeader, items: List<ThreadItem>) {
        thread.id?.let { tid ->
            thread.latest?.let { latestPreviews["$ns|$tid"] = it }
            thread.posterCameraId?.let { posters["$ns|$tid"] = it }
        }
        cache(ns, key).update { current -> current.toMutableMap().apply {
            items.forEach { item -> if (item is ThreadItem.Live) put(item.ref.key, item) else remove(item.ref.key) }
        } }
    }

    private suspend fun syncLoop() {
        for (ignored in kick) {
            delay(debounceMs)
            try {
                val p = currentPrincipal() ?: continue
                if (!capabilityNow()) continue
                val ns = ns(p)
                val later = pushOps(p, ns)
                pushSeen(p, ns)
                cardScopes.filter { it.accountId == p.accountId }.forEach { pullScope(p, ns, it) }
                open.values.forEach { (key, s) -> fetchPage(p, key, s, null, null) }
                later?.let { due -> scope.launch { pokeAfter(due) } }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed pass is tried again on the next poke.
            }
        }
    }

    /** Sends the due write ops in order; answers the time the first one held back may go again. */
    private suspend fun pushOps(p: SpeechPrincipal, ns: String): Long? {
        var later: Long? = null
        for (op in dao.sendable(ns, wallMs(), 20)) {
            if (currentPrincipal() != p) return later
            val answer = when (op.type) {
                ThreadOpType.PATCH.name -> remote.patch(p, op.body)
                ThreadOpType.DELETE.name -> remote.delete(p, op.body)
                ThreadOpType.READ_ALL.name -> when (val all = remote.readAll(p, op.body)) {
                    is ThreadAnswer.Ok -> ThreadAnswer.Ok(null)
                    is ThreadAnswer.Refused -> all
                    is ThreadAnswer.Unreachable -> all
                }
                else -> continue
            }
            val key = if (op.riderId.isNotEmpty()) VideoKey(op.riderId, op.sessionId, op.runId) else null
            when (answer) {
                is ThreadAnswer.Ok -> {
                    val envelope = answer.value
                    if (envelope != null && key != null) {
                        apply(ns, key, envelope)
                        rebaseOps(op, ns, key, envelope.item.revision)
                    }
                    dao.deleteOp(ns, op.operationId)
                }
                is ThreadAnswer.Refused -> {
                    val conflict = answer.refusal.current != null
                    dao.putOp(op.copy(status = (if (conflict) ThreadOpStatus.CONFLICT else ThreadOpStatus.FAILED).name, error = answer.refusal.code))
                    if (conflict && key != null) answer.refusal.current?.let { current ->
                        op.threadId?.let { tid -> db.withTransaction { applyItemsAccepted(listOf(current), ns, tid, key) } }
                    }
                }
                is ThreadAnswer.Unreachable -> {
                    val due = wallMs() + (answer.retryAfterMs ?: (RETRY_MS shl op.attempts.coerceAtMost(6)))
                    dao.putOp(op.copy(retryAtMs = due, attempts = op.attempts + 1))
                    later = minOf(later ?: due, due)
                    return later
                }
            }
        }
        return later
    }

    private suspend fun pushSeen(p: SpeechPrincipal, ns: String) {
        val rows = dao.unsyncedSeen(ns, 100)
        rows.groupBy { Triple(it.threadId, it.channelId, it.generation) }.forEach { (group, seen) ->
            val (tid, channel, generation) = group
            val scope = ThreadScope(p.accountId, channel, generation)
            seen.chunked(100).forEach { chunk ->
                val refs = chunk.mapNotNull { row -> RefKind.of(row.kind)?.let { ThreadRef(it, row.sourceId) } }
                if (refs.isEmpty()) return@forEach
                if (remote.read(p, ThreadWireCodec.readBody(scope, tid, refs)) is ThreadAnswer.Ok) flushSeenChunk(chunk, this, ns, tid)
            }
        }
    }

    private suspend fun pullScope(p: SpeechPrincipal, ns: String, scope: ThreadScope) {
        val cardsStream = "cards|${scope.group}|${scope.generation}"
        var pages = 0
        while (pages++ < MAX_PAGES) {
            val cur = dao.cursor(ns, cardsStream) ?: VideoThreadCursorRow(ns, cardsStream, 0, 0, true)
            val page = (remote.cards(p, scope, cur.after, cur.through, cur.snapshot) as? ThreadAnswer.Ok)?.value ?: return
            db.withTransaction { pullCardsPage(page, ns, cardsStream, cur) }
            page.cards.forEach { header -> remember(ns, header.key, header, emptyList()) }
            if (!page.more) break
        }
        val readStream = "read|${scope.group}|${scope.generation}"
        pages = 0
        while (pages++ < MAX_PAGES) {
            val cur = dao.cursor(ns, readStream) ?: VideoThreadCursorRow(ns, readStream, 0, 0, true)
            val page = (remote.readState(p, scope, cur.after, cur.through, cur.snapshot) as? ThreadAnswer.Ok)?.value ?: return
            val reset = !cur.snapshot && page.events.any { it.reset }
            db.withTransaction { pullReadStatePage(reset, ns, readStream, page, scope, cur) }
            if (!page.more && !reset) break
        }
    }

    /** One read event: the refs seen on a thread, and the channel's read cutoffs. */
    internal suspend fun applyReadEvent(ns: String, scope: ThreadScope, e: ReadEvent) {
        val held = dao.cutoff(ns, scope.group, scope.generation)
        dao.putCutoff(
            VideoThreadCutoffRow(
                ns, scope.group, scope.generation,
                maxOf(held?.allReadSeq ?: 0L, e.allReadSeq), maxOf(held?.admissionSeq ?: 0L, e.admissionSeq),
            ),
        )
        val tid = e.threadId ?: return
        e.seen.forEach { ref ->
            if (dao.addSeen(VideoThreadSeenRow(ns, tid, ref.kind.wire, ref.id, scope.group, scope.generation, true, wallMs())) == -1L) {
                dao.seenSynced(ns, tid, ref.kind.wire, ref.id)
            }
        }
    }

    companion object {
        /** The ref id under which a video's draft op is kept. */
        const val DRAFT_REF = "draft"
        private const val RETRY_MS = 2_000L
        private const val MAX_PAGES = 20

        /** The revision a write op expects; null when its body names none. */
        fun expectedOf(body: String): Long? =
            runCatching { (Json.parseToJsonElement(body).jsonObject["expectedRevision"] as? JsonPrimitive)?.longOrNull }.getOrNull()

        /** The body with its expected revision set to [revision]. */
        fun withExpected(body: String, revision: Long): String {
            val o = Json.parseToJsonElement(body).jsonObject
            return JsonObject(o + ("expectedRevision" to JsonPrimitive(revision))).toString()
        }
    }
}
