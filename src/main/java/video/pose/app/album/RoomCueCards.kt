/*
 * Keeps a published list of cue cards in step with Room and sends each write either to the owner's
 * personal rows or to a pending metadata journal kept per principal for shared cards. The init
 * pipeline merges principal, admission and account signals and clears the list on each one. It
 * then combines the owner's rows, the current principal's pending rows and the confirmed metadata
 * head, and publishes only results built for the principal and read generation that are still
 * current. Every write captures the principal and read generation first and checks them again
 * inside the Room transaction, so a switch during a write aborts or throws instead of writing
 * under the wrong identity. Shared writes are serialized by a mutex.
 */
package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * [CueCards] stored in Room.
 *
 * Personal cards live under [owner] and are marked dirty in the clip metadata
 * sync table on every write. Shared cards are written as dirty pending
 * metadata journal rows for the current principal.
 *
 * @param dispatcher   where the read pipeline and its writes run.
 */
class RoomCueCards internal constructor(
    internal val db: PoseV2Database,
    internal val owner: String,
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val changed: () -> Unit = {},
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    internal val currentPrincipal: () -> SpeechPrincipal? = { null },
    private val principalChanges: Flow<Any?> = emptyFlow(),
    private val riderFor: suspend (ClipKey) -> String? = { null },
    internal val foreign: suspend () -> Set<String> = { emptySet() },
    internal val canReadShared: ((CueCardRow, Long) -> Boolean)? = null,
    private val readAdmissionChanges: Flow<Any?> = emptyFlow(),
    internal val readGeneration: () -> Long = { 0L },
) : CueCards {

    // The SupervisorJob is a child of the parent's Job, so cancelling the parent stops the read
    // pipeline, while a failing child of this scope does not cancel its siblings. If the parent
    // has no Job, the scope becomes an independent root.
    private val scope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher,
    )
    // Fetched from db on every access instead of being held in a field.
    private val dao get() = db.cueCardDao()
    // Written by the pipeline's collector, by its failure path and by accountChanged; callers only
    // see the read-only view exposed through cards.
    internal val _cards = MutableStateFlow<List<CueCard>>(emptyList())
    // Bumped on every account change so the read pipeline re-evaluates.
    private val accountTick = MutableStateFlow(0L)
    // Serializes writes to shared cards.
    private val sharedGate = Mutex()

    // Starts empty and is reset to empty on every read signal before the next publication arrives,
    // so a principal switch never briefly shows the previous principal's cards.
    override val cards: StateFlow<List<CueCard>> = _cards

    // Carries the principal and generation a card list was computed under, so the collector can
    // compare them with the current values and drop results that are stale.
    internal data class CuePublication(
        val cards: List<CueCard>,
        val principal: SpeechPrincipal?,
        val generation: Long,
    )

    init {
        /**
         * Runs on the scope's dispatcher until the scope is cancelled. readSignals is a cold flow,
         * so each of its two collectors receives its own start emission.
         */
        scope.launch {
            try {
                // Any principal, admission or account change re-reads the cards.
                val readSignals = merge(
                    principalChanges.map { },
                    readAdmissionChanges.map { },
                    accountTick.map { },
                ).onStart { emit(Unit) }
                    .onEach { _cards.value = emptyList() }
                // Each signal reads the principal again and switches the pending query to that
                // principal's pending owner, cancelling the previous query. A null principal
                // yields an empty pending list, so a signed-out user sees only personal rows.
                val pending = readSignals.flatMapLatest {
                    val principal = currentPrincipal()
                    if (principal == null) {
                        flowOf(emptyList<CueCardRow>())
                    } else {
                        dao.observe(pendingMetadataOwner(owner, principal))
                    }
                }
                // combine publishes nothing until all four flows have emitted. Its last two inputs
                // are ignored in the lambda and only force a recompute when the confirmed head or
                // a read signal changes. Pending rows come first, so distinctBy keeps the pending
                // version of a shared id: pending [A'] plus owned [A, B] gives [A', B].
                combine(
                    dao.observe(owner),
                    pending,
                    db.clipMetadataDao().observeRows(confirmedMetadataOwner(owner)),
                    readSignals,
                ) { rows, pendingRows, _, _ ->
                    CuePublication(
                        (pendingRows + rows).distinctBy { it.id }.map { publish(it) },
                        currentPrincipal(),
                        readGeneration(),
                    )
                }.collect { publication ->
                    // A publication built for another principal or generation is stale.
                    if (publication.principal == currentPrincipal() &&
                        publication.generation == readGeneration()
                    ) {
                        // This is the only place where a successful read reaches the public list.
                        _cards.value = publication.cards
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being
                // handled as a pipeline failure.
                throw e
            } catch (e: Exception) {
                // A failed read pipeline publishes no cards.
                _cards.value = emptyList()
            }
        }
    }

    // Clears the list at once, then bumps the tick. Incrementing always yields a new value, so the
    // StateFlow emits and the pipeline re-reads even when the account is switched back and forth.
    fun accountChanged() {
        _cards.value = emptyList()
        accountTick.value += 1
    }

    // Text is trimmed and capped at MAX_CUE before validation, and require throws
    // IllegalArgumentException("highlight") for invalid content. There are three outcomes: no clip
    // gives an unattached personal card, a clip without a rider or principal gives an attached
    // personal card, and otherwise the card is journaled as a shared card.
    override suspend fun add(text: String, clip: ClipKey?, position: CuePosition?): String {
        // Captured once and passed down, so every later write can detect a principal switch.
        val principal = currentPrincipal()
        val clean = text.trim().take(ClipMetadataItems.MAX_CUE)
        require(validCueContent(clean, clip, position)) { "highlight" }
        val id = UUID.randomUUID().toString()
        if (clip == null) {
            putRow(
                CueCardRow(
                    owner = owner, id = id, text = clean,
                    sessionId = null, runId = null,
                    pinned = false, pinnedAtMs = 0L, createdAtMs = wallMs(),
                    cameraId = position?.cameraId, streamId = position?.streamId,
                    sourcePtsUs = position?.sourcePtsUs,
                ),
                principal,
            )
            // putRow may skip the write without error when admission fails, so the id is returned
            // either way.
            return id
        }
        // The rider named in position takes precedence over riderFor, and riderFor is only
        // consulted when position has none.
        val rider = position?.riderId ?: riderFor(clip)
        if (rider == null || principal == null) {
            // Without a rider or a signed-in principal the card stays personal.
            val row = CueCardRow(
                owner = owner, id = id, text = clean,
                sessionId = clip.sessionId, runId = clip.runId,
                pinned = false, pinnedAtMs = 0L, createdAtMs = wallMs(),
                cameraId = position?.cameraId, streamId = position?.streamId,
                sourcePtsUs = position?.sourcePtsUs,
            )
            putRow(row, principal)
            return id
        }
        // The shared row's id comes from SharedCueMetadata.native, which is why row.id is returned
        // instead of the UUID generated above. putShared receives no generation, so its default
        // reads the generation at call time.
        val row = SharedCueMetadata.native(owner, rider, clip, id, clean, position, wallMs())
        putShared(row, SharedCueMetadata.encode(row), principal)
        return row.id
    }

    // The clip and position are rebuilt from the stored row, so the new text is validated against
    // the card's existing attachment and only the text changes. A failing require inside
    // updateRow's transaction rolls the write back; on the shared path it propagates out of
    // withLock, which releases the mutex.
    override suspend fun editText(id: String, text: String) {
        val clean = text.trim().take(ClipMetadataItems.MAX_CUE)
        updateRow(id) { held ->
            val clip = if (held.sessionId != null && held.runId != null) {
                ClipKey(held.sessionId, held.runId)
            } else {
                null
            }
            // All three position fields must be non-null; a partial position is treated as absent.
            val position = if (held.cameraId != null && held.streamId != null && held.sourcePtsUs != null) {
                CuePosition(held.cameraId, held.streamId, held.sourcePtsUs)
            } else {
                null
            }
            require(validCueContent(clean, clip, position))
            held.copy(text = clean)
        }
    }

    // A pin stamps the current wall time and an unpin stores 0, which publish maps to a null pin
    // time.
    override suspend fun setPinned(id: String, pinned: Boolean) =
        updateRow(id) { row -> row.copy(pinned = pinned, pinnedAtMs = if (pinned) wallMs() else 0L) }

    // A null doneAtMs means not done; marking done stamps the current wall time.
    override suspend fun setDone(id: String, done: Boolean) =
        updateRow(id) { row -> row.copy(doneAtMs = if (done) wallMs() else null) }

    // Shared ids, recognised by a non-null SharedCueMetadata.identity, are deleted by journaling
    // JsonNull. Personal cards are archived, removed and marked dirty for sync.
    override suspend fun delete(id: String) {
        val principal = currentPrincipal()
        // Captured before waiting on the gate, so a generation change during the wait makes
        // putShared's check throw.
        val admittedGeneration = readGeneration()
        if (SharedCueMetadata.identity(id) != null) {
            sharedGate.withLock {
                // Throws IllegalStateException if the principal changed while this call waited for
                // the mutex.
                check(currentPrincipal() == principal)
                // A shared row that cannot be resolved or read makes the delete a no-op.
                val row = sharedRow(id) ?: return@withLock
                putShared(row, JsonNull, principal, admittedGeneration)
            }
        } else {
            val generation = readGeneration()
            // A null admission, because the foreign set failed or the identity moved, ends the
            // call without a write. A false admission is rejected inside the transaction.
            val allowed = personalWriteAdmission(id, principal, generation)
                ?: return
            // The block yields true only when a row was actually removed; changed() runs after the
            // transaction returns, so listeners are notified only of committed deletes.
            val changedNow = db.withTransaction {
                if (currentPrincipal() != principal || readGeneration() != generation) {
                    return@withTransaction false
                }
                val currentRow = dao.card(owner, id) ?: return@withTransaction false
                if (!allowed) return@withTransaction false
                if (!personalSourceMatches(currentRow, principal)) return@withTransaction false
                // Archive first so the deleted card and its metadata stay recoverable.
                archivePersonal(currentRow)
                dao.delete(owner, id)
                db.clipMetadataDao().markDirty(
                    owner,
                    ClipMetadataItems.CUE_KEY,
                    ClipMetadataItems.cueItem(id),
                    principal = principal,
                )
                // A throw here aborts the Room transaction, so the archive, delete and dirty mark
                // are rolled back together.
                check(currentPrincipal() == principal && readGeneration() == generation) {
                    "cue identity changed"
                }
                true
            }
            if (changedNow) changed()
        }
    }

    // Shared cards keep their stored clip and identity, and only text, pin and done state are
    // copied from card. Personal cards are rebuilt in full from card and go through putRow, which
    // archives any existing row with the same id before replacing it.
    override suspend fun restore(card: CueCard) {
        val principal = currentPrincipal()
        val admittedGeneration = readGeneration()
        if (SharedCueMetadata.identity(card.id) != null) {
            sharedGate.withLock {
                check(currentPrincipal() == principal)
                val row = sharedRow(card.id) ?: return@withLock
                val updated = row.copy(
                    text = card.text,
                    pinned = card.pinned,
                    pinnedAtMs = card.pinnedAtMs ?: 0L,
                    doneAtMs = card.doneAtMs,
                )
                putShared(row, SharedCueMetadata.changed(updated), principal, admittedGeneration)
            }
        } else {
            val restored = CueCardRow(
                owner = owner,
                id = card.id,
                text = card.text,
                sessionId = card.clip?.sessionId,
                runId = card.clip?.runId,
                pinned = card.pinned,
                pinnedAtMs = card.pinnedAtMs ?: 0L,
                createdAtMs = card.createdAtMs,
                cameraId = card.position?.cameraId,
                streamId = card.position?.streamId,
                sourcePtsUs = card.position?.sourcePtsUs,
                doneAtMs = card.doneAtMs,
            )
            putRow(restored, principal)
        }
    }

    /**
     * Whether [id] may be written as a personal card; null when the foreign
     * set is unavailable or the principal or read generation moved meanwhile.
     */
    private suspend fun personalWriteAdmission(
        id: String,
        principal: SpeechPrincipal?,
        generation: Long,
    ): Boolean? {
        // Any failure to load the foreign set makes admission unknown (null), not denied;
        // cancellation is still rethrown.
        val hidden = try {
            foreign()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        // true when id is not in the foreign set. If the principal or generation moved while
        // foreign() ran, the answer is discarded as null.
        return if (currentPrincipal() == principal && readGeneration() == generation) {
            id !in hidden
        } else {
            null
        }
    }

    /** Whether [row] still matches the sync metadata recorded for it under [principal]. */
    internal suspend fun personalSourceMatches(
        row: CueCardRow,
        principal: SpeechPrincipal?,
    ): Boolean {
        // Rules: no sync row, or one with no bound account, matches. An account mismatch or
        // missing principal fails. A clean source needs a confirmed head with the same seq whose
        // retained JSON equals encodeCue(row); for example, source seq 4 against head seq 5 fails.
        // A dirty source needs the same binding version and a stored card equal to row.
        val key = ClipMetadataItems.CUE_KEY
        val source = db.clipMetadataDao().sync(
            owner,
            key.sessionId,
            key.runId,
            "" + row.id,
        ) ?: return true
        if (source.principalAccount == null) return true
        if (principal == null || source.principalAccount != principal.accountId) {
            return false
        }
        if (!source.dirty) {
            // A clean source must agree with the confirmed head in seq and value.
            val head = db.clipMetadataDao().sync(
                confirmedMetadataOwner(owner),
                key.sessionId,
                key.runId,
                "" + row.id,
            ) ?: return false
            val retained = head.retainedValueJson ?: return false
            // Retained JSON that cannot be parsed counts as a mismatch instead of throwing.
            val retainedValue = runCatching { Json.parseToJsonElement(retained) }
                .getOrNull() ?: return false
            return source.seq == head.seq && retainedValue == ClipMetadataItems.encodeCue(row)
        }
        if (source.principalBindingVersion != principal.bindingVersion) {
            return false
        }
        // The currently stored card must equal row exactly, so a row that changed since it was
        // read fails.
        return dao.card(owner, row.id) == row
    }

    /** Moves a copy of [row] and its sync metadata under a fresh archive owner. */
    private suspend fun archivePersonal(row: CueCardRow) {
        // The random UUID makes each archive owner distinct, so repeated edits of one card keep
        // every earlier copy.
        val archive = owner + "" + UUID.randomUUID()
        dao.put(row.copy(owner = archive))
        val key = ClipMetadataItems.CUE_KEY
        val item = ClipMetadataItems.cueItem(row.id)
        val metadata = db.clipMetadataDao()
        val source = metadata.sync(owner, key.sessionId, key.runId, item)
        // When the card has no sync row, a fresh one with zero counters and not dirty is archived
        // instead. Its retained value holds the card's encoding and its conflictError marks it as
        // a retained local source.
        metadata.put(
            (source ?: ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, 0L, false, 0L, 0L)).copy(
                owner = archive,
                retainedValueJson = ClipMetadataItems.encodeCue(row).toString(),
                conflictError = "personal_local_source_retained",
            ),
        )
        // The confirmed head, when present, is also copied under a key derived from the archive
        // owner.
        metadata.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, item)?.let {
            metadata.put(it.copy(owner = archive + ""))
        }
    }

    private suspend fun putRow(row: CueCardRow, principal: SpeechPrincipal?) {
        val admittedGeneration = readGeneration()
        // Only an explicit true admits the write; null or false returns silently without calling
        // changed().
        if (personalWriteAdmission(row.id, principal, admittedGeneration) != true) return
        val changedNow = db.withTransaction {
            if (currentPrincipal() != principal || readGeneration() != admittedGeneration) {
                return@withTransaction false
            }
            val previous = dao.card(owner, row.id)
            // An existing row is replaced only if it still matches its sync source, so an
            // overwrite cannot discard metadata that no longer agrees with it.
            if (previous != null && !personalSourceMatches(previous, principal)) {
                return@withTransaction false
            }
            val key = ClipMetadataItems.CUE_KEY
            val marker = db.clipMetadataDao().sync(
                owner,
                key.sessionId,
                key.runId,
                ClipMetadataItems.cueItem(row.id),
            )
            // A new row may only reuse metadata bound to the same principal.
            if (previous == null && marker?.principalAccount != null) {
                // For example, a marker bound to one account rejects a new row written under
                // another account; an unbound marker accepts any principal.
                if (marker.principalAccount != principal?.accountId) return@withTransaction false
                if (marker.principalBindingVersion != principal?.bindingVersion) return@withTransaction false
            }
            // The old row is archived before the put replaces it.
            if (previous != null) {
                archivePersonal(previous)
            }
            dao.put(row)
            // Marking dirty under the writing principal binds the sync row to that principal for
            // later personalSourceMatches checks.
            db.clipMetadataDao().markDirty(
                owner,
                key,
                ClipMetadataItems.cueItem(row.id),
                principal = principal,
            )
            // Throws if the identity moved during the transaction, which rolls back every step
            // above.
            check(currentPrincipal() == principal && readGeneration() == admittedGeneration) {
                "cue identity changed"
            }
            true
        }
        if (changedNow) changed()
    }

    // Shared ids apply edit to the resolved shared row and journal the result. Personal ids follow
    // the same admission, match and archive steps as putRow, but need an existing row and never
    // create one.
    private suspend fun updateRow(id: String, edit: (CueCardRow) -> CueCardRow) {
        val principal = currentPrincipal()
        val admittedGeneration = readGeneration()
        if (SharedCueMetadata.identity(id) != null) {
            sharedGate.withLock {
                check(currentPrincipal() == principal)
                val row = sharedRow(id) ?: return@withLock
                putShared(
                    row,
                    SharedCueMetadata.changed(edit(row)),
                    principal,
                    admittedGeneration,
                )
            }
        } else {
            val generation = readGeneration()
            if (personalWriteAdmission(id, principal, generation) != true) return
            // A missing row or a failed source match yields false, so changed() is skipped.
            val changedNow = db.withTransaction {
                if (currentPrincipal() != principal || readGeneration() != generation) {
                    return@withTransaction false
                }
                val currentRow = dao.card(owner, id) ?: return@withTransaction false
                if (!personalSourceMatches(currentRow, principal)) return@withTransaction false
                archivePersonal(currentRow)
                dao.put(edit(currentRow))
                db.clipMetadataDao().markDirty(
                    owner,
                    ClipMetadataItems.CUE_KEY,
                    ClipMetadataItems.cueItem(id),
                    principal = principal,
                )
                check(currentPrincipal() == principal && readGeneration() == generation) {
                    "cue identity changed"
                }
                true
            }
            if (changedNow) changed()
        }
    }

    // Resolution order: first the current principal's dirty, conflict-free pending journal value,
    // if it decodes. Next a row stored under the pending owner key, where deletes put rows. Then
    // the owner's row, if it agrees with the confirmed head. Last a stored row whose
    // sharedValueJson decodes back to itself. Any other case returns null.
    private suspend fun sharedRow(id: String): CueCardRow? {
        val identity = SharedCueMetadata.identity(id) ?: return null
        val principal = currentPrincipal()
        // A dirty pending journal entry of the current principal wins.
        val pending = principal?.let {
            db.clipMetadataDao().sync(
                pendingMetadataOwner(owner, it),
                identity.key.sessionId,
                identity.key.runId,
                "" + identity.id,
            )
        }
        pending
            ?.takeIf {
                principal != null &&
                    it.principalAccount == principal.accountId &&
                    it.principalBindingVersion == principal.bindingVersion &&
                    it.dirty &&
                    it.conflictError == null
            }
            ?.retainedValueJson
            ?.let { raw ->
                runCatching { SharedCueMetadata.decode(identity.key, identity.id, Json.parseToJsonElement(raw), owner) }
                    .getOrNull()
                    ?.let { return it }
            }
        // These are the same conditions as the takeIf above, evaluated again because that branch
        // falls through when the retained value is missing or fails to decode.
        val partitionerAvailable = principal != null &&
            pending != null &&
            pending.principalAccount == principal.accountId &&
            pending.principalBindingVersion == principal.bindingVersion &&
            pending.dirty &&
            pending.conflictError == null
        if (partitionerAvailable) {
            dao.card(pendingMetadataOwner(owner, principal) + "", id)
                ?.let { return it.copy(owner = owner) }
        }
        val head = db.clipMetadataDao().sync(
            confirmedMetadataOwner(owner),
            identity.key.sessionId,
            identity.key.runId,
            "" + identity.id,
        )
        val authoritative = dao.card(owner, id)
        if (authoritative != null) {
            // A confirmed head must still carry exactly this row's encoding.
            val raw = head?.retainedValueJson?.let {
                runCatching { Json.parseToJsonElement(it) }.getOrNull()
            }
            // A head that exists but whose retained value is missing or unparsable gives a null
            // raw, which never equals the encoding, so the row is hidden.
            if (head != null && raw != SharedCueMetadata.encode(authoritative)) {
                return null
            }
            // With no canReadShared the owner's row is readable; the head's seq, or 0 without a
            // head, is passed as the base.
            return if (canReadShared?.invoke(authoritative, head?.seq ?: 0L) ?: true) authoritative else null
        }
        val archived = dao.card(owner + "", id)?.copy(owner = owner) ?: return null
        val body = archived.sharedValueJson
            ?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
            ?: return null
        // The stored shared body must decode back to exactly this row.
        val mismatched = runCatching {
            SharedCueMetadata.decode(identity.key, identity.id, body, owner) != archived
        }.getOrDefault(true)
        if (mismatched) return null
        // The base is the confirmed head's seq, else the owner's sync seq, else 0.
        val base = head?.seq
            ?: db.clipMetadataDao().sync(
                owner,
                identity.key.sessionId,
                identity.key.runId,
                "" + identity.id,
            )?.seq
            ?: 0L
        // Unlike the branch above, a missing canReadShared rejects this row, because only an
        // explicit true admits it.
        return if (canReadShared?.invoke(archived, base) == true) archived else null
    }

    /**
     * Journals [value] for the shared card [row] as a dirty pending metadata
     * row of [expectedPrincipal], archiving any earlier pending entry.
     */
    private suspend fun putShared(
        row: CueCardRow,
        value: JsonElement,
        expectedPrincipal: SpeechPrincipal?,
        expectedGeneration: Long = readGeneration(),
    ) {
        // Ids that are not shared are ignored, and a null principal throws instead of journaling
        // without an owner.
        val identity = SharedCueMetadata.identity(row.id) ?: return
        val principal = expectedPrincipal
            ?: throw IllegalStateException("cue identity unavailable; original retained")
        db.withTransaction {
            // Checked before and after the writes, so an identity change at either point rolls the
            // whole journal update back.
            check(currentPrincipal() == principal && readGeneration() == expectedGeneration) {
                "cue identity changed"
            }
            val metadata = db.clipMetadataDao()
            val currentOwner = pendingMetadataOwner(owner, principal)
            if (value is JsonNull) {
                // A delete keeps the removed row beside its pending journal.
                dao.put(row.copy(owner = currentOwner + ""))
            }
            val currentPending = metadata.sync(
                currentOwner, identity.key.sessionId, identity.key.runId, "" + identity.id,
            )
            if (currentPending != null) {
                // The earlier pending entry is moved to a unique owner so it stays available and
                // the new entry can take the same key.
                metadata.put(currentPending.copy(owner = currentOwner + "" + UUID.randomUUID()))
            }
            val base = metadata.sync(owner, identity.key.sessionId, identity.key.runId, "" + identity.id)
            // The new entry starts from the owner's sync seq, or 0, and is dirty. Its rev
            // continues from the previous entry: rev 3 becomes 4, and no earlier entry gives 1.
            metadata.put(
                ClipMetadataSyncRow(
                    currentOwner,
                    identity.key.sessionId,
                    identity.key.runId,
                    "" + identity.id,
                    base?.seq ?: 0L,
                    true,
                    (currentPending?.rev ?: 0L) + 1L,
                    0L,
                    retainedValueJson = value.toString(),
                    principalAccount = principal.accountId,
                    principalBindingVersion = principal.bindingVersion,
                ),
            )
            check(currentPrincipal() == principal && readGeneration() == expectedGeneration) {
                "cue identity changed"
            }
        }
        // Runs only after the transaction returns; a failed check throws before this line, so
        // listeners are not notified.
        changed()
    }

    // Maps a Room row to the public card.
    internal fun publish(row: CueCardRow): CueCard =
        CueCard(
            row.id,
            row.text,
            if (row.sessionId != null && row.runId != null) ClipKey(row.sessionId, row.runId) else null,
            row.pinned,
            // A zero pin time means unpinned.
            row.pinnedAtMs.takeIf { it > 0L },
            row.createdAtMs,
            if (row.cameraId != null && row.streamId != null && row.sourcePtsUs != null)
                CuePosition(row.cameraId, row.streamId, row.sourcePtsUs) else null,
            row.doneAtMs,
            SharedCueMetadata.identity(row.id)?.rider,
        )
}
