package video.pose.app.chat

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import video.pose.app.chat.state.AccountChannelScope
import video.pose.app.chat.state.AccountChatState
import video.pose.app.album.RoomSavedComparisonTransactions
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.chat.state.AccountContentAction
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toHex

/**
 * The local chat store of one device ([owner]) over [ChatDao]: signed messages with their arrival
 * order, voice chunks and ends, blobs under [chatRoot] with byte reservations, pending sends,
 * acknowledgements and the selected channel. Every write that checks before it stores runs under
 * one lock, so two arrivals of the same message cannot both pass the checks.
 */
class ChatStore internal constructor(
    internal val dao: ChatDao,
    val owner: String,
    val chatRoot: File?,
    internal val accountState: AccountChatState? = null,
    val clock: () -> Long = System::currentTimeMillis,
    val report: (String) -> Unit = {},
    internal val metadataLimit: Int = METADATA_LIMIT,
) {
    enum class Stored { NEW, DUPLICATE, STALE, CONFLICT, UNATTESTED, PURGED, OVERQUOTA }

    enum class ChunkStored { NEW, DUPLICATE, CONFLICT, REFUSED }

    enum class EndStored { NEW, DUPLICATE, CONFLICT, REFUSED }

    sealed interface EndCheck {
        data class Ok(val json: String, val sig: String) : EndCheck
        data class Refused(val rule: String) : EndCheck
    }

    /** One message to store: its signed envelope and where it came from. */
    data class Insert(
        val id: String,
        val groupId: String,
        val sender: String,
        val epoch: String,
        val authorSeq: Long,
        val kind: String,
        val sentAtMs: Long,
        val envelope: String,
        val sig: String,
        /** Composed on this device rather than received. */
        val local: Boolean = false,
        /** 'saved' waits to be pushed; 'uploaded' is held by the server. */
        val state: String = if (local) "saved" else "uploaded",
        val generation: Long? = null,
        val live: Boolean = false,
        val liveUntilMs: Long? = null,
        val blobId: String? = null,
        val endJson: String? = null,
        val endSig: String? = null,
        /** Older history: it sorts below everything stored and is never live. */
        val history: Boolean = false,
        /** Restored from the bin: it goes back to its slot by server seq. */
        val restored: Boolean = false,
        val serverSeq: Long? = null,
        val receivedAtMs: Long? = null,
        val pendingId: String? = null,
        val admit: (() -> Boolean)? = null,
        val pinned: Boolean = false,
        val via: String? = null,
    )

    /** Per-owner counters that move whenever the selected channel changes. */
    object Epochs {
        private val selection = ConcurrentHashMap<String, AtomicLong>()
        fun selectionEpochOf(owner: String): AtomicLong = selection.getOrPut(owner) { AtomicLong() }
    }

    private val lock = Mutex()
    private val _arrivals = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val _entryChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val _trims = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Signals each newly stored message, and a voice message's end stored after it. */
    val arrivals: SharedFlow<Unit> = _arrivals
    /** Signals a change of the channel's entries (deleted, restored, purged). */
    val entryChanges: SharedFlow<Unit> = _entryChanges
    /** Signals that a message was refused for the row limit and a trim is due. */
    val trims: SharedFlow<Unit> = _trims

    fun entriesChanged() {
        _entryChanges.tryEmit(Unit)
    }

    // ── selection ──

    suspend fun selection(): ChatSyncRow? = dao.sync(owner)

    suspend fun groupSelection(): Pair<String, Long>? =
        selection()?.let { s -> s.groupId?.let { it to s.generation } }

    /** A first sync row for [groupId]: a new key epoch, arrivals after everything stored. */
    internal suspend fun freshSync(groupId: String?, generation: Long): ChatSyncRow {
        val next = (dao.maxArrivalSeq(owner) ?: 0L) + 1
        return ChatSyncRow(owner, groupId, 0L, Crypto.randomBytes(4).toHex(), 1L, next, next - 1, null, null, null, generation)
    }

    /** Selects [groupId] at [generation]; a different group or generation starts from cursor 0. */
    suspend fun select(groupId: String, generation: Long) = lock.withLock {
        val held = dao.sync(owner)
        if (held?.groupId == groupId && held.generation == generation) return@withLock
        dao.putSync(held?.copy(groupId = groupId, generation = generation, cursor = 0L) ?: freshSync(groupId, generation))
        if (dao.groupFence(owner, groupId)?.generation != generation) {
            dao.putGroupFence(ChatGroupFenceRow(owner, groupId, generation, role = dao.groupFence(owner, groupId)?.role))
        }
        Epochs.selectionEpochOf(owner).incrementAndGet()
    }

    suspend fun forgetSelection() = lock.withLock {
        dao.sync(owner)?.let { dao.putSync(it.copy(groupId = null, cursor = 0L)) }
        Epochs.selectionEpochOf(owner).incrementAndGet()
    }

    /** Replaces this device's member rows under the lock, so no insert's author check reads the roster half written. */
    internal suspend fun replaceMembers(rows: List<ChatMemberRow>) = lock.withLock {
        dao.deleteMembers(owner)
        rows.forEach { dao.putMember(it) }
    }

    /** The next (key epoch, author seq) of this device; the seq is taken once, for good. */
    suspend fun reserveOwnSeq(groupId: String): Pair<String, Long> = lock.withLock {
        val sync = dao.sync(owner) ?: freshSync(groupId, 0L)
        dao.putSync(sync.copy(nextAuthorSeq = sync.nextAuthorSeq + 1))
        sync.epoch to sync.nextAuthorSeq
    }

    /** Rewrites the sync row under the lock: a copy read outside it would undo a seq or an arrival reserved meanwhile. */
    internal suspend fun updateSync(change: (ChatSyncRow) -> ChatSyncRow?) = lock.withLock {
        dao.sync(owner)?.let(change)?.let { dao.putSync(it) }
    }

    internal suspend fun groupFence(groupId: String): ChatGroupFenceRow? = dao.groupFence(owner, groupId)

    /** Whether [device] owns the selected channel (this device by default). */
    suspend fun accountMember(device: String = owner): Boolean =
        dao.members(owner).any { it.device == device && !it.removed && it.role == "account" }

    // ── messages ──

    suspend fun message(id: String): ChatMessageRow? = dao.message(owner, id)

    /** The row as the Talk tab shows it: account state applied, a row it drops counts as hidden. */
    suspend fun presentationMessage(id: String): ChatMessageRow? {
        val row = dao.message(owner, id) ?: return null
        val state = accountState ?: return row
        return state.project(listOf(row)).firstOrNull() ?: row.copy(hidden = true)
    }

    /** The selected channel's messages in arrival order. */
    suspend fun messages(): List<ChatMessageRow> {
        val (group, generation) = groupSelection() ?: return emptyList()
        return dao.messages(owner, group, generation)
    }

    suspend fun messagesPage(after: Long, limit: Int): List<ChatMessageRow> {
        val (group, generation) = groupSelection() ?: return emptyList()
        return dao.messagesPage(owner, group, generation, after, limit)
    }

    suspend fun messageForBlob(blobId: String): ChatMessageRow? = dao.messageForBlob(owner, blobId)

    suspend fun metaItems(group: String, generation: Long): List<ChatMeta.Item> =
        dao.metaRows(owner, group, generation).mapNotNull(ChatMeta::item)

    /** Stores [insert] after every check; see [InsertStoredCheck]. */
    suspend fun insert(
        insert: Insert,
        prefetch: AccountChannelScope? = null,
        action: AccountContentAction? = null,
    ): Stored {
        val trim = Ref.BooleanRef()
        val committed = Ref.ObjectRef<ChatMessageRow?>()
        val stored = lock.withLock {
            InsertStoredCheck(insert, this, prefetch, action, trim, Ref.BooleanRef(), committed, Ref.ObjectRef())()
        }
        if (trim.element) _trims.tryEmit(Unit)
        if (stored == Stored.NEW) _arrivals.tryEmit(Unit)
        return stored
    }

    /** Stores this device's signed comparison for the context's channel, in one transaction under the account fence. */
    internal suspend fun insertComparison(
        context: TalkComparisonContext,
        envelope: String,
        sig: String,
        senderSpki: String,
    ): Stored {
        val state = accountState ?: return Stored.STALE
        val db = state.db
        val stored = withContext(Dispatchers.IO) {
            lock.withLock {
                state.comparisonBeforeDatabaseAcquire(db)
                // Room's transaction first, then the fence, which stays held through the commit and after it.
                RoomSavedComparisonTransactions(db).commit { finish ->
                    synchronized(AccountCommitFence.monitor) {
                        var through = 0L
                        comparisonLocked(context, envelope, sig, senderSpki) { through = state.comparisonAssociate(db, context.scope, it) }
                            .also { finish(); if (it == Stored.NEW) state.comparisonAfterCommit(db, context.scope, through) }
                    }
                }
            }
        }
        if (stored == Stored.NEW) _arrivals.tryEmit(Unit)
        return stored
    }

    /** The comparison [id] of the context's channel as stored, while the account state shows it; the open's reload. */
    internal suspend fun storedComparison(context: TalkComparisonContext, id: String): FrozenTalkComparison? {
        val state = accountState ?: return null
        val db = state.db
        return withContext(Dispatchers.IO) {
            state.comparisonBeforeDatabaseAcquire(db)
            fun read(): FrozenTalkComparison? {
                val scope = context.scope
                if (!context.current() || !state.comparisonVisible(db, scope, id)) return null
                val row = dao.comparisonMessage(owner, id)?.takeIf {
                    it.kind == "comparison" && !it.hidden && it.groupId == scope.groupId && it.generation == scope.generation &&
                        !dao.comparisonWithdrawn(owner, scope.groupId, it.sender, id)
                } ?: return null
                return runCatching { ChatEnvelope.decodeEnvelope(row.envelope).comparison }.getOrNull()?.let(FrozenTalkComparison::fromPayload)
            }
            // Room's transaction first, then the fence, as insertComparison.
            RoomSavedComparisonTransactions(db).commit { finish ->
                synchronized(AccountCommitFence.monitor) { read().also { finish() } }
            }
        }
    }

    private fun comparisonLocked(
        context: TalkComparisonContext,
        raw: String,
        sig: String,
        senderSpki: String,
        associate: (ChatMessageRow) -> Unit,
    ): Stored {
        if (!context.current()) return Stored.STALE
        val scope = context.scope
        val e = runCatching { ChatEnvelope.decodeEnvelope(raw) }.getOrNull() ?: return Stored.CONFLICT
        if (e.from != owner || e.group != scope.groupId || e.kind != "comparison") return Stored.CONFLICT
        if (dao.comparisonTombstone(owner, scope.groupId, e.id) != null) return Stored.PURGED
        dao.comparisonMessage(owner, e.id)?.let { return if (it.envelope == raw) Stored.DUPLICATE else Stored.CONFLICT }
        val fence = dao.comparisonMembership(owner, scope.groupId)
        if (fence?.role == null || fence.generation != scope.generation) return Stored.STALE
        val author = dao.comparisonAuthor(owner, owner)
        if (author == null || author.removed || author.publicSpki != senderSpki) return Stored.UNATTESTED
        if (!runCatching { ChatEnvelope.verifyEnvelope(senderSpki.fromBase64(), raw, sig) }.getOrDefault(false)) return Stored.UNATTESTED
        if (dao.comparisonAuthorSlot(owner, owner, e.epoch, e.seq) != null) return Stored.CONFLICT
        if (dao.comparisonCount(owner, scope.groupId) >= metadataLimit) return Stored.OVERQUOTA
        val sync = dao.comparisonSelection(owner)
        if (sync == null || sync.groupId != scope.groupId || sync.generation != scope.generation) return Stored.STALE
        val now = clock()
        val row = ChatMessageRow(
            e.id, owner, scope.groupId, owner, e.epoch, e.seq, e.kind, e.sentAtMs, now, sync.nextArrivalSeq, null,
            raw, sig, null, null, null, "saved", 0, false, seenAtMs = now, heardAtMs = null, pinned = false,
            endUploaded = false, generation = scope.generation, complete = true,
        )
        if (dao.insertComparison(row) == -1L) return Stored.CONFLICT
        dao.comparisonPutSelection(sync.copy(nextArrivalSeq = sync.nextArrivalSeq + 1))
        associate(row)
        return Stored.NEW
    }

    internal fun selected(message: ChatMessageRow, me: ChatSyncRow): Boolean =
        message.groupId == me.groupId && message.generation == me.generation

    suspend fun tightenLiveUntil(id: String, at: Long): Int = dao.tightenLiveUntil(owner, id, at)

    suspend fun liveMessages(now: Long, limit: Int): List<ChatMessageRow> = dao.liveMessages(owner, now, limit)

    suspend fun liveChunks(now: Long, limit: Int): List<ChatVoiceChunkRow> = dao.liveChunks(owner, now, limit)

    suspend fun incompleteVoices(after: Long, limit: Int): List<ChatMessageRow> = dao.incompleteVoices(owner, after, limit)

    suspend fun blobMessages(after: Long, limit: Int): List<ChatMessageRow> = dao.blobMessages(owner, after, limit)

    /** Drops [row] locally: its chunks, acks and row, and its blob once nothing else uses it. */
    internal suspend fun discard(row: ChatMessageRow, now: Long, advanceSeen: Boolean = true) {
        dao.deleteChunks(row.id)
        dao.deleteAcks(owner, row.id)
        dao.deleteMessage(owner, row.id)
        row.blobId?.let { discardUnreferencedBlob(it) }
        if (advanceSeen) advanceSeenCursor()
    }

    /** Drops the meta rows that a later op of the same key replaces. */
    internal suspend fun pruneSuperseded(group: String, generation: Long) {
        ChatMeta.superseded(metaItems(group, generation)).forEach { dao.deleteMessage(owner, it) }
    }

    /** Deletes (hides) or purges [ids] in the channel after the server did so. */
    suspend fun removeEntries(group: String, generation: Long, ids: List<String>, purge: Boolean) {
        if (ids.isEmpty()) return
        lock.withLock {
            val now = clock()
            if (purge) {
                for (id in dao.idsIn(owner, group, generation, ids)) {
                    dao.insertTombstone(ChatTombstoneRow(owner, group, generation, id, now))
                    dao.message(owner, id)?.let { discard(it, now, advanceSeen = false) }
                }
            } else {
                dao.hideIn(owner, group, generation, ids, now)
            }
            advanceSeenCursor()
        }
        entriesChanged()
    }

    // ── seen and heard ──

    /** Moves the seen cursor to just below the first unseen arrival of the selected channel. */
    internal suspend fun advanceSeenCursor(): Long {
        val sync = dao.sync(owner) ?: return 0L
        val group = sync.groupId ?: return sync.lastSeenArrivalSeq
        val first = dao.firstUnseenArrival(owner, group, sync.generation, Long.MIN_VALUE, sync.nextArrivalSeq - 1)
        val cursor = first?.minus(1) ?: (sync.nextArrivalSeq - 1)
        if (cursor != sync.lastSeenArrivalSeq) dao.setLastSeenArrivalSeq(owner, cursor)
        return cursor
    }

    suspend fun markChannelSeen(group: String, generation: Long, through: Long) {
        markSeen(dao.unseenIds(owner, group, generation, owner, through, Int.MAX_VALUE), clock())
    }

    suspend fun markHeard(id: String): Int = dao.markHeard(owner, id, clock())

    // ── acks ──

    suspend fun hasAck(peer: String, id: String): Boolean = dao.hasAck(owner, peer, id)

    /** Records that [peer] holds [id]; true only the first time. */
    suspend fun recordAck(peer: String, id: String): Boolean {
        if (dao.insertAck(ChatAckRow(owner, peer, id)) == -1L) return false
        dao.addLocalAcks(owner, id, 1)
        return true
    }

    suspend fun ackPeers(id: String): List<String> = dao.ackPeers(owner, id)

    // ── voice ──

    suspend fun chunk(messageId: String, idx: Int): ChatVoiceChunkRow? = dao.chunk(messageId, idx)

    /** What is held of voice [messageId]: its signed end, if any, and the chunk indices. */
    data class VoiceState(val endJson: String?, val endSig: String?, val have: List<Int>)

    suspend fun voiceState(messageId: String): VoiceState {
        val row = dao.message(owner, messageId)
        return VoiceState(row?.endJson, row?.endSig, dao.chunkIndices(messageId).sorted())
    }

    /** Whether [row] may be offered to a nearby peer: signed and not hidden. */
    fun forwardable(row: ChatMessageRow): Boolean = row.sig.isNotEmpty() && !row.hidden

    /** The arrival seq a nearby scan starts after: just below the selected channel's messages of the last day. */
    suspend fun lanScanStart(): Long {
        val since = clock() - 24L * 60 * 60 * 1000
        return messages().filter { it.sentAtMs >= since }.minOfOrNull { it.arrivalSeq - 1 } ?: Long.MAX_VALUE
    }

    /**
     * Stores one voice chunk under a reservation of its own size; see [putChunkStored]. An own chunk [captured] at a time
     * on the live clock is live for the live window from then.
     */
    suspend fun putChunk(
        messageId: String,
        idx: Int,
        bytes: ByteArray,
        sig: String,
        auCount: Int,
        liveUntilMs: Long? = null,
        captured: Long? = null,
    ): ChunkStored {
        val token = reserveFor(bytes.size.toLong(), "voice")
        try {
            return lock.withLock { putChunkStored(idx, bytes, sig, auCount, messageId, token,
                liveUntilMs ?: captured?.let { it + TalkPolicy.LIVE_WINDOW_MS }, Ref.BooleanRef()) }
        } finally {
            releaseToken(token)
        }
    }

    /** Stores the signed end of voice [messageId]; the first valid end wins, and is signalled as an arrival. */
    suspend fun putEnd(messageId: String, endJson: String, endSig: String): EndStored = lock.withLock {
        val message = dao.message(owner, messageId) ?: return@withLock EndStored.REFUSED
        val check = validateEnd(messageId, message.groupId, message.sender, message.kind, endJson, endSig, dao.chunks(messageId))
        if (check !is EndCheck.Ok) return@withLock if (message.endJson == null) EndStored.REFUSED else EndStored.CONFLICT
        message.endJson?.let { held ->
            return@withLock if (held == check.json && message.endSig == check.sig) EndStored.DUPLICATE else EndStored.CONFLICT
        }
        if (dao.setEnd(owner, messageId, check.json, check.sig) == 0) return@withLock EndStored.CONFLICT
        refreshComplete(messageId)
        EndStored.NEW
    }.also { if (it == EndStored.NEW) _arrivals.tryEmit(Unit) }

    /** Checks a voice end against its message, its author's key and the chunks already held. */
    internal suspend fun validateEnd(
        id: String,
        groupId: String,
        sender: String,
        kind: String,
        endJson: String,
        endSig: String,
        chunks: List<ChatVoiceChunkRow>,
    ): EndCheck {
        if (kind != "voice") return EndCheck.Refused("kind")
        val end = runCatching { ChatEnvelope.decodeEnd(endJson) }.getOrNull() ?: return EndCheck.Refused("json")
        if (end.v != 1 || end.id != id || end.group != groupId || end.from != sender) return EndCheck.Refused("header")
        if (end.chunks !in 0..120 || end.aus < 0 || end.chunkHashes.size != end.chunks) return EndCheck.Refused("counts")
        val canonical = ChatEnvelope.encodeEnd(end)
        val author = dao.members(owner).firstOrNull { it.device == sender } ?: return EndCheck.Refused("author")
        val signed = runCatching {
            Crypto.verifyP256(author.publicSpki.fromBase64(), canonical.encodeToByteArray(), endSig.fromBase64())
        }.getOrDefault(false)
        if (!signed) return EndCheck.Refused("sig")
        if (chunks.any { it.idx >= end.chunks || end.chunkHashes[it.idx] != ChatEnvelope.sha256Hex(it.bytes) }) {
            return EndCheck.Refused("chunks")
        }
        return EndCheck.Ok(canonical, endSig)
    }

    /** Whether adding chunk [idx] completes the set with an AU total other than [aus]. */
    internal suspend fun completesWithMismatch(messageId: String, chunks: Int, aus: Int, idx: Int, auCount: Int): Boolean {
        val held = dao.chunkIndices(messageId)
        return idx !in held && held.size + 1 == chunks && dao.chunkAus(messageId) + auCount != aus
    }

    /** Recomputes whether [id] is complete: a voice needs its end and every chunk it names. */
    internal suspend fun refreshComplete(id: String): Boolean {
        val message = dao.message(owner, id) ?: return false
        val complete = if (message.kind != "voice") true else {
            val end = message.endJson?.let { runCatching { ChatEnvelope.decodeEnd(it) }.getOrNull() }
            end != null && dao.chunkIndices(id).toSet() == (0 until end.chunks).toSet() && dao.chunkAus(id) == end.aus
        }
        if (complete != message.complete) dao.setComplete(owner, id, complete)
        return complete
    }

    // ── pending sends ──

    suspend fun pendingSends(): List<ChatPendingSendRow> = dao.pendingSends(owner)

    suspend fun pendingSend(id: String): ChatPendingSendRow? = dao.pendingSend(owner, id)

    suspend fun putPendingSend(row: ChatPendingSendRow) = dao.putPendingSend(row)

    suspend fun deletePendingSend(id: String) = dao.deletePendingSend(owner, id)

    suspend fun setPendingClip(id: String, clipId: String?) = dao.setPendingClip(owner, id, clipId)

    // ── bytes: reservations, capacity, blobs ──

    /** Reserves [bytes] for [purpose]; the token admits that many bytes until released. */
    suspend fun reserveFor(bytes: Long, purpose: String): String {
        val token = UUID.randomUUID().toString()
        dao.putReservation(ChatReservationRow(token, owner, purpose, bytes, clock()))
        return token
    }

    suspend fun releaseToken(token: String) {
        dao.deleteReservation(owner, token)
    }

    /** Whether [token] still covers [bytes] and the store has room for them. */
    internal suspend fun admit(bytes: Long, token: String): Boolean {
        val held = dao.reservation(owner, token) ?: return false
        return held.remainingBytes >= bytes && capacityGuard(bytes - held.remainingBytes)
    }

    internal suspend fun consume(bytes: Long, token: String) {
        dao.consumeReservation(owner, token, bytes)
    }

    /** Whether [extra] more bytes fit under the store's cap. */
    internal suspend fun capacityGuard(extra: Long): Boolean {
        val used = (dao.blobBytes() ?: 0L) + (dao.voiceBytes() ?: 0L) + (dao.reservedBytes() ?: 0L) + (dao.deletionBytes() ?: 0L)
        return used + extra <= CAPACITY_BYTES
    }

    internal fun metadataBytes(envelope: String, sig: String, endJson: String?, endSig: String?): Long =
        listOfNotNull(envelope, sig, endJson, endSig).sumOf { it.encodeToByteArray().size.toLong() }

    internal fun containedInChat(path: String): Boolean {
        val root = chatRoot?.canonicalFile ?: return false
        if (path.isEmpty()) return false
        return File(root, path).canonicalFile.toPath().startsWith(root.toPath())
    }

    suspend fun blob(id: String): ChatBlobRow? = dao.blob(id)?.takeIf { it.owner == owner }

    suspend fun touchBlob(id: String) = dao.touchBlob(id, clock())

    /** Moves [part] to the blob's path and stores [row] under [token]; false leaves nothing stored. */
    suspend fun adoptBlobFile(row: ChatBlobRow, token: String, part: File): Boolean = lock.withLock {
        val root = chatRoot ?: return@withLock false
        if (!putBlobLocked(row, token)) return@withLock false
        val target = File(root, row.path)
        target.parentFile?.mkdirs()
        if (target.isFile && target.length() == row.size && !part.exists()) return@withLock true
        if (!part.renameTo(target)) {
            dao.deleteBlob(owner, row.blobId)
            return@withLock false
        }
        true
    }

    /** Deletes blob [id] and its file when no message or pending send names it. */
    suspend fun discardUnreferencedBlob(id: String) {
        if (dao.blobRefsAny(id) > 0 || dao.pendingClipRefs(id) > 0) return
        val row = dao.blob(id) ?: return
        deleteBlob(row)
    }

    /** Deletes every unpinned blob that no message has used for a day. */
    suspend fun discardUnreferencedBlobs() {
        dao.unreferencedBlobs(owner, clock() - BLOB_GRACE_MS).forEach {
            if (dao.pendingClipRefs(it.blobId) == 0) deleteBlob(it)
        }
    }

    private suspend fun deleteBlob(row: ChatBlobRow) {
        if (containedInChat(row.path)) chatRoot?.let { File(it, row.path).delete() }
        dao.deleteBlob(owner, row.blobId)
    }

    /** Runs the queued file deletions and removes blob files that no row names. */
    suspend fun sweepOrphans() {
        val root = chatRoot ?: return
        for (job in dao.fileDeletions(owner)) {
            if (containedInChat(job.path)) File(root, job.path).delete()
            dao.deleteFileDeletion(owner, job.jobId)
        }
        val known = dao.allBlobPaths().toSet()
        val dir = File(root, BLOB_DIR)
        dir.listFiles()?.forEach { file ->
            if ("$BLOB_DIR/${file.name}" !in known && !file.name.endsWith(".part")) file.delete()
        }
        dao.deleteReservationsBefore(clock() - BLOB_GRACE_MS)
    }

    companion object {
        const val METADATA_LIMIT = 5_000
        const val CAPACITY_BYTES = 256L * 1024 * 1024
        private const val BLOB_DIR = "blobs"
        private const val BLOB_GRACE_MS = 24L * 60 * 60 * 1000

        /** The relative path of blob [blobId]'s file. */
        fun incarnationPath(blobId: String, mime: String): String = "$BLOB_DIR/$blobId.${extension(mime)}"

        fun extension(mime: String): String = when (mime.substringBefore(';').trim().lowercase()) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "image/heic" -> "heic"
            "audio/mpeg" -> "mp3"
            else -> "bin"
        }
    }
}

/**
 * A message is terminally refused when it is in state `"refused"`, or in state `"uploaded"`
 * without a server sequence number.
 */
fun ChatMessageRow.terminallyRefused() =
    state == "refused" || (state == "uploaded" && serverSeq == null)
