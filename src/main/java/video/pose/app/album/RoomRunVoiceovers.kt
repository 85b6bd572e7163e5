/*
 * Keeps the voice-overs of one owner scope in Room, with their audio, event and face files on
 * disk, and publishes the visible ones grouped by run. A coroutine started in init combines the
 * DAO's change stream with principal changes and rebuilds the published map from all rows each
 * time. Reads resolve a single visible row, fetch missing content through the injected callbacks,
 * and return nothing if the principal changed meanwhile. Writes run in Room transactions that
 * re-check the principal, then delete or create files on the dispatcher; only retryRefused and
 * remove call changed, and only when they queued work to be pushed. The threadedNext flag is
 * shared between holdNextThreadedDraft and the createDraft overload without a threaded argument.
 */
package video.pose.app.album

import androidx.room.withTransaction
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onStart
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/**
 * Room-backed voice-overs of one owner scope.
 */
class RoomRunVoiceovers internal constructor(
    private val db: PoseV2Database,
    private val owner: String,
    private val files: VoiceoverFiles,
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val changed: () -> Unit = {},
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val capacity: (Long) -> Boolean = { true },
    private val fetch: suspend (VoiceoverKey) -> Boolean = { false },
    private val ready: suspend () -> Unit = {},
    private val fetchFace: suspend (VoiceoverKey) -> Boolean = { false },
    private val currentPrincipal: () -> SpeechPrincipal? = { null },
    // Signals that the current principal changed; the voice-overs are then published again.
    principalChanges: Flow<Any?> = emptyFlow(),
) : RunVoiceovers {
    /** Set while the next draft is to be created as a threaded one. */
    private val threadedNext = AtomicBoolean(false)

    // Returns null while a hold is already active, so only one caller holds the flag at a time.
    // Closing the returned handle clears the flag; if a draft already consumed it, closing just
    // sets it false again.
    override fun holdNextThreadedDraft(): AutoCloseable? {
        if (!threadedNext.compareAndSet(false, true)) return null
        return AutoCloseable { threadedNext.set(false) }
    }

    // The SupervisorJob is a child of the parent's Job, so cancelling the parent stops the
    // observation, while a failing child does not cancel its siblings.
    private val scope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher,
    )
    // Starts empty and stays empty until the first combined emission; keys are runs, values are
    // ordered as visible() sorts them.
    internal val published = MutableStateFlow<Map<RunKey, List<RunVoiceover>>>(emptyMap())
    override val voiceovers: StateFlow<Map<RunKey, List<RunVoiceover>>> = published

    private val dao: RunVoiceoverDao
        get() = db.runVoiceoverDao()

    init {
        scope.launch {
            try {
                // combine emits only after both flows have emitted once. Each principal change
                // re-runs visible() on the latest rows, because visibility depends on
                // currentPrincipal().
                combine(
                    dao.changed(owner),
                    // Emits once at start so the first rows are published without a principal change.
                    principalChanges.onStart { emit(Unit) },
                ) { rows, _ -> rows }.collect { rows ->
                    published.value = rows.visible().map(::model).groupBy { it.key.run }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope still ends the coroutine; otherwise the generic
                // catch below would swallow it.
                throw e
            } catch (e: Exception) {
                // Observation stops; the last published voice-overs stay.
            }
        }
    }

    // Groups rows of every owner by the four-part key and keeps at most one per key. For example,
    // a key with only a pending own row and no published row shows that row only if it belongs to
    // the current principal and is not deleted. An own row that is no longer pending counts as the
    // published one and is shown to any principal unless deleted. The result is ordered by
    // createdAtMs, then id.
    internal fun List<RunVoiceoverRow>.visible(): List<RunVoiceoverRow> = groupBy {
        VoiceoverKey(it.riderId, it.sessionId, it.runId, it.id)
    }.mapNotNull { (_, rowsForKey) ->
        // The published row wins; a local row stands in for it once it is no longer pending.
        val own = rowsForKey.firstOrNull { it.owner == owner }
        val published = rowsForKey.firstOrNull { it.owner == voiceoverPublishedOwner(owner) }
            ?: own?.takeIf { !it.pending() }
        // An unpushed erase of the current principal hides the voice-over.
        if (rowsForKey.any { it.deleted && it.dirty && it.ownedBy(currentPrincipal()) }) return@mapNotNull null
        if (published != null) {
            published.takeIf { !it.deleted }
        } else {
            own?.takeIf {
                it.ownedBy(currentPrincipal()) && !it.deleted
            }
        }
    }.sortedWith(compareBy({ it.createdAtMs }, { it.id }))

    // Applies the same visibility rules as the published flow, so a voice-over hidden there yields
    // null here; singleOrNull is the one row visible() can keep for the key.
    private suspend fun readable(key: VoiceoverKey): RunVoiceoverRow? =
        dao.scopeRows(owner)
            .filter { it.riderId == key.riderId && it.sessionId == key.sessionId && it.runId == key.runId && it.id == key.id }
            .visible().singleOrNull()

    // RunVoiceoverState.valueOf throws if the stored state string names no constant.
    internal fun model(row: RunVoiceoverRow): RunVoiceover {
        val key = VoiceoverKey(row.riderId, row.sessionId, row.runId, row.id)
        val state = RunVoiceoverState.valueOf(row.state)
        // Dirty drafts and failed rows are not reported as pending; only rows past DRAFT that
        // still await a push are.
        val pending = row.dirty && !row.failed && state != RunVoiceoverState.DRAFT
        // Only FETCHED rows depend on the audio file; rows in any other state count as local
        // without a file check.
        val availableLocally = state != RunVoiceoverState.FETCHED ||
            files.audio(row.audioStem).isFile
        return RunVoiceover(
            key = key,
            creator = row.creator,
            cameraId = row.cameraId,
            state = state,
            durationMs = row.durationMs,
            interrupted = VoiceoverInterruption.of(row.interrupted),
            failed = row.failed,
            pending = pending,
            local = availableLocally,
            createdAtMs = row.createdAtMs,
            face = if (row.faceOmitted) null else row.face(),
            caption = row.caption,
            presentationKind = row.presentationKind,
            sentAtMs = row.sentAtMs,
        )
    }

    // getAndSet consumes the flag atomically, so one hold marks exactly one draft as threaded.
    override suspend fun createDraft(
        run: RunKey,
        cameraId: String,
        seed: VoiceoverEvent.At,
        id: String,
    ): Pair<VoiceoverKey, String> = createDraftRow(
        run, cameraId, seed, id, threadedNext.getAndSet(false),
    )

    override suspend fun createDraft(
        run: RunKey,
        cameraId: String,
        seed: VoiceoverEvent.At,
        id: String,
        threaded: Boolean,
    ): Pair<VoiceoverKey, String> = createDraftRow(run, cameraId, seed, id, threaded)

    private suspend fun createDraftRow(
        run: RunKey,
        cameraId: String,
        seed: VoiceoverEvent.At,
        id: String,
        threaded: Boolean,
    ): Pair<VoiceoverKey, String> {
        // Rejects invalid input before any I/O or database work.
        require(seed.t == 0L) { "the seed is the playhead at 0" }
        require(VoiceoverKey.validId(id)) { "a voice-over id" }
        // The principal is captured before ready() suspends; the transaction below aborts if it
        // changed in the meantime.
        val principal = currentPrincipal()
        ready()
        // The capacity probe runs on the dispatcher. The lazy message throws VoiceoverStorageFull
        // itself, so callers see that exception instead of an IllegalStateException.
        check(withContext(dispatcher) { capacity(RESERVE_BYTES) }) { throw VoiceoverStorageFull() }
        val key = VoiceoverKey(run.riderId, run.clip.sessionId, run.clip.runId, id)
        // The stem names the audio and events files created after the commit.
        val stem = files.stem(owner, key)
        db.withTransaction {
            check(currentPrincipal() == principal) { throw IllegalStateException("voice-over identity changed") }
            // A row under this owner with the same key makes the call fail instead of overwriting
            // it.
            check(dao.row(owner, key.riderId, key.sessionId, key.runId, key.id) == null) { throw IllegalStateException("voice-over id already retained") }
            // The owner appears twice: once as the row's scope and once in the next owner field.
            // Without a principal the version is stored as -1.
            dao.put(
                RunVoiceoverRow(
                    owner,
                    key.riderId,
                    key.sessionId,
                    key.runId,
                    key.id,
                    owner,
                    cameraId,
                    RunVoiceoverState.DRAFT.name,
                    null,
                    null,
                    0L,
                    0L,
                    "",
                    stem,
                    seed.encode(),
                    false,
                    0L,
                    false,
                    null,
                    0L,
                    false,
                    0,
                    wallMs(),
                    principalAccount = principal?.accountId,
                    principalVersion = principal?.bindingVersion ?: -1L,
                    // Threaded drafts are marked as voice comments.
                    presentationKind = if (threaded) {
                        "voicecomment"
                    } else {
                        null
                    },
                ),
            )
        }
        // Files are created only after the row is committed; mkdirs comes first so createNewFile
        // does not fail on a missing directory. createNewFile leaves an existing file untouched.
        withContext(dispatcher) {
            files.ownerDir(owner).mkdirs()
            files.audio(stem).createNewFile()
            files.events(stem).createNewFile()
        }
        return key to stem
    }

    // Returns null for deleted rows, rows without a face, or rows whose face is omitted.
    override suspend fun faceMedia(key: VoiceoverKey): File? {
        val internedPrincipal = currentPrincipal()
        ready()
        val row = readable(key) ?: return null
        if (row.deleted || row.face() == null || row.faceOmitted) return null
        val media = files.face(row.audioStem)
        // fetchFace is tried only when the face file is missing; a false result ends with null.
        val present = withContext(dispatcher) { media.isFile }
        if (!present && !withContext(dispatcher) { fetchFace(key) }) return null
        // Re-checks the file after the fetch and drops the result if the principal changed while
        // suspended.
        if (!media.isFile || currentPrincipal() != internedPrincipal) return null
        return media
    }

    // Drafts and deleted rows have no playable media.
    override suspend fun media(key: VoiceoverKey): VoiceoverMedia? {
        val internedPrincipal = currentPrincipal()
        var row = readable(key) ?: return null
        if (row.deleted || row.state == RunVoiceoverState.DRAFT.name) return null
        // A missing timeline or missing audio triggers one fetch; the row is reread afterwards
        // because the fetch may have stored the timeline.
        if (row.timeline == null || !withContext(dispatcher) { files.audio(row.audioStem).isFile }) {
            ready()
            if (!fetch(key)) return null
            row = readable(key) ?: return null
        }
        // A timeline that fails to decode yields null rather than an exception.
        val timeline = VoiceoverTimeline.decode(row.timeline) ?: return null
        val file = files.audio(row.audioStem)
        if (!withContext(dispatcher) { file.isFile }) return null
        // The played time is recorded only for media that is actually returned to the same
        // principal.
        if (currentPrincipal() != internedPrincipal) return null
        // Rereads the row inside the transaction under row.owner, which may be the published
        // owner. Only playedAtMs is changed, and a row removed in the meantime is skipped.
        db.withTransaction {
            val fresh = dao.row(row.owner, key.riderId, key.sessionId, key.runId, key.id) ?: return@withTransaction
            dao.put(fresh.copy(playedAtMs = wallMs()))
        }
        return VoiceoverMedia(file, timeline)
    }

    // Checked before the transaction to skip it cheaply, and again inside it so the decision and
    // the write see the same principal.
    override suspend fun retryRefused(key: VoiceoverKey, expected: SpeechPrincipal): Boolean {
        if (currentPrincipal() != expected) return false
        val retried = db.withTransaction {
            if (currentPrincipal() != expected) return@withTransaction false
            val row = dao.row(owner, key.riderId, key.sessionId, key.runId, key.id)
                ?: return@withTransaction false
            // Only a refused row qualifies: failed, not deleted, never sequenced (seq 0), past
            // DRAFT and owned by the expected principal.
            if (!row.failed || row.deleted || row.seq > 0 ||
                row.state == RunVoiceoverState.DRAFT.name || !row.ownedBy(expected)
            ) return@withTransaction false
            // Clears failed and resets retryAtMs to 0 so that the push picks the row up
            // again.
            dao.put(row.copy(dirty = true, retryAtMs = 0L, failed = false))
            true
        }
        // Signal only when a refused row was queued again.
        if (retried) changed()
        return retried
    }

    // Without a principal nothing is removed. There are three outcomes: a tombstone copy for a
    // confirmed voice-over, a soft delete of a sent local row, or a hard delete with its files.
    override suspend fun remove(key: VoiceoverKey) {
        val invokingPrincipal = currentPrincipal() ?: return
        var discard: RunVoiceoverRow? = null
        val pushed = db.withTransaction {
            if (currentPrincipal() != invokingPrincipal) return@withTransaction false
            val operationOwner = voiceoverOperationOwner(owner, invokingPrincipal)
            // An erase of this principal is still waiting to be pushed.
            dao.row(operationOwner, key.riderId, key.sessionId, key.runId, key.id)
                ?.takeIf { it.dirty }?.let { return@withTransaction false }
            val local = dao.row(owner, key.riderId, key.sessionId, key.runId, key.id)
            val confirmed = dao.row(voiceoverPublishedOwner(owner), key.riderId, key.sessionId, key.runId, key.id)
                ?: local?.takeIf { !it.pending() }
            // The tombstone is a separate row under the operation owner; the confirmed row itself
            // is left unchanged. visible() hides the key while this dirty deleted row belongs to
            // the current principal.
            if (confirmed != null && !confirmed.deleted) {
                dao.put(
                    confirmed.copy(
                        owner = operationOwner,
                        deleted = true,
                        dirty = true,
                        retryAtMs = 0L,
                        failed = false,
                        principalAccount = invokingPrincipal.accountId,
                        principalVersion = invokingPrincipal.bindingVersion,
                    ),
                )
                return@withTransaction true
            } else if (
                local == null || !local.ownedBy(invokingPrincipal) || local.deleted
            ) return@withTransaction false
            // A local-only, failed or draft row disappears without a tombstone;
            // only a sent row is marked deleted for the push.
            if (local?.sentAtMs != null && local.failed.not() && local.state != RunVoiceoverState.DRAFT.name) {
                dao.put(local.copy(deleted = true, dirty = true, retryAtMs = 0L))
                return@withTransaction true
            }
            // The hard delete is recorded in discard so its files are removed after the
            // transaction commits, not inside it.
            dao.delete(owner, key.riderId, key.sessionId, key.runId, key.id)
            discard = local
            false
        }
        discard?.let {
            withContext(dispatcher) {
                // Files are kept if the principal changed after the commit.
                if (currentPrincipal() != invokingPrincipal) return@withContext
                listOf(
                    files.audio(it.audioStem),
                    files.events(it.audioStem),
                    files.part(it.audioStem),
                    files.face(it.audioStem),
                    files.facePart(it.audioStem),
                ).forEach(File::delete)
            }
        }
        // Only a queued tombstone has to be pushed.
        if (pushed) changed()
    }

    /** Deletes an unsent threaded draft of the current principal together with its files. */
    override suspend fun discardUnsentThreaded(key: VoiceoverKey): Boolean {
        // A non-null presentationKind is what marks a draft as threaded here; sequenced, sent,
        // deleted or later-state rows are refused and false is returned.
        val invokingPrincipal = currentPrincipal() ?: return false
        val local = db.withTransaction {
            if (currentPrincipal() != invokingPrincipal) return@withTransaction null
            val candidate = dao.row(owner, key.riderId, key.sessionId, key.runId, key.id)
                ?: return@withTransaction null
            val removable = candidate.ownedBy(invokingPrincipal) && !candidate.deleted &&
                    candidate.presentationKind != null && candidate.seq == 0L &&
                    candidate.sentAtMs == null && candidate.state in setOf(
                RunVoiceoverState.DRAFT.name,
                RunVoiceoverState.READY.name,
            )
            if (!removable) return@withTransaction null
            dao.delete(owner, key.riderId, key.sessionId, key.runId, key.id)
            candidate
        } ?: return false
        // The row is already gone at this point; the principal check only decides whether its
        // files are deleted too.
        withContext(dispatcher) {
            if (currentPrincipal() != invokingPrincipal) return@withContext
            listOf(
                files.audio(local.audioStem),
                files.events(local.audioStem),
                files.part(local.audioStem),
                files.face(local.audioStem),
                files.facePart(local.audioStem),
            ).forEach(File::delete)
        }
        return true
    }

    // Unlike remove, this also runs without a principal; the null value is then compared like any
    // other.
    override suspend fun clear(run: RunKey) {
        val invokingPrincipal = currentPrincipal()
        val deleted = db.withTransaction {
            if (currentPrincipal() != invokingPrincipal) return@withTransaction emptyList<RunVoiceoverRow>()
            // Takes rows of any owner in the scope for this run, but keeps pending rows that
            // belong to another principal.
            val selected = dao.scopeRows(owner)
                .filter { it.riderId == run.riderId && it.sessionId == run.clip.sessionId && it.runId == run.clip.runId }
                .filter { !it.pending() || it.ownedBy(invokingPrincipal) }
            // Each row is deleted under its own owner value, so published and operation rows go as
            // well.
            selected.forEach { dao.delete(it.owner, it.riderId, it.sessionId, it.runId, it.id) }
            selected
        }
        withContext(dispatcher) {
            if (currentPrincipal() != invokingPrincipal) return@withContext
            // Files stay while another row of this scope still uses their stem.
            val remainingStems = dao.scopeRows(owner).map { it.audioStem }.toSet()
            deleted.filter { it.audioStem !in remainingStems }
                .forEach {
                    // The principal is re-checked per row, so a change midway leaves the remaining
                    // files in place.
                    if (currentPrincipal() == invokingPrincipal) listOf(
                        files.audio(it.audioStem),
                        files.events(it.audioStem),
                        files.part(it.audioStem),
                        files.face(it.audioStem),
                        files.facePart(it.audioStem),
                    ).forEach(File::delete)
                }
        }
    }

    companion object {
        /** Free space required before a draft is created. */
        const val RESERVE_BYTES = 8781824L
    }
}
