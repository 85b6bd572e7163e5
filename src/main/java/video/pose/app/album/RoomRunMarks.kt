/*
 * Keeps one owner's run marks in Room and republishes them, keyed by run, whenever the owner's
 * rows, the confirmed-mirror rows stored under confirmedMarksOwner(owner), the owner's queued edit
 * operations or the principal change. Adding writes a local dirty row. Editing or appending text
 * queues an edit operation against the confirmed mirror row and leaves that row untouched.
 * Removing drops, tombstones or queues a removal, depending on whether the mark was confirmed.
 * Writes read the principal first, check free space outside the transaction, then recheck the
 * principal and storage limits inside db.withTransaction before writing.
 */
package video.pose.app.album

import androidx.room.withTransaction
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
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
import video.pose.app.album.annotation.AnnotationAttachmentDomain
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationSeed
import video.pose.app.album.annotation.MarkAudioDraft
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/**
 * Room-backed [RunMarks] for one owner: local marks, the confirmed mirror and queued
 * edits, published together as [marks].
 */
class RoomRunMarks internal constructor(
    private val db: PoseV2Database,
    private val owner: String,
    parent: CoroutineScope,
    /** Where the capacity check and the observing scope run. */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Called after a stored change. */
    private val changed: () -> Unit = {},
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val capacity: (Long) -> Boolean = { true },
    private val limits: RunMarkStorage.Limits = RunMarkStorage.Limits(),
    /** The current speech principal, if any. */
    internal val currentPrincipal: () -> SpeechPrincipal? = { null },
    private val attachments: AnnotationAttachmentDomain? = null,
    private val recognizeAgain: suspend (RunKey, String, String) -> MarkSpeech? =
        { _, _, _ -> null },
    principalChanges: Flow<Any> = emptyFlow(),
    /** The account the device is signed into, if any. */
    internal val signedInAccount: () -> String? = { null },
) : RunMarks {

    // A child of the parent's Job, so cancelling the parent stops the observer, while the
    // SupervisorJob keeps one failing child from cancelling the others.
    private val scope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher,
    )

    private fun getDao() = db.runMarkDao()

    // Starts empty until the first combined emission arrives.
    internal val published = MutableStateFlow<Map<RunKey, List<RunMark>>>(emptyMap())

    override val marks: StateFlow<Map<RunKey, List<RunMark>>> = published

    /**
     * Whether a row is shown: confirmed rows always, others only to the principal or
     * account that wrote them.
     */
    internal fun shown(row: RunMarkRow): Boolean = when {
        // A positive seq on a row that has not failed counts as confirmed, and such a row is
        // visible to everyone.
        row.seq > 0 && !row.failed -> true
        // A row written with no principal is visible only while there is neither a principal nor a
        // signed-in account.
        row.principalAccount == null -> currentPrincipal() == null && signedInAccount() == null
        else -> currentPrincipal()?.let { current ->
            current.accountId == row.principalAccount && when {
                // An unconfirmed row also needs the same binding version, so a draft written under
                // an earlier binding of the same account is hidden. With no current principal, the
                // row is shown when its account equals the signed-in account.
                row.seq <= 0 -> row.principalVersion == current.bindingVersion
                else -> true
            }
        } ?: (row.principalAccount == signedInAccount())
    }

    // The published text is the queued edit text when there is one, and confirmedText keeps the
    // stored text. A mark is pending while it is dirty and not failed, or while it has an edit id
    // and no edit error.
    internal fun mark(row: RunMarkRow): RunMark = RunMark(
        id = row.id, riderId = row.riderId, cameraId = row.cameraId, streamId = row.streamId,
        sourcePtsUs = row.sourcePtsUs, text = row.editText ?: row.text,
        drawing = MarkDrawing.decode(row.drawing), creator = row.creator,
        pending = (row.dirty && !row.failed) || (row.editId != null && row.editError == null),
        failed = row.failed, createdAtMs = row.createdAtMs, deleted = row.deleted,
        audio = row.audioBytes.takeIf { it > 0L }?.let {
            // Audio is attached only when audioBytes is positive. An audioState name that
            // MarkAudioState does not know falls back to LOCAL.
            MarkAudio(
                row.audioBytes,
                row.audioSha256,
                row.audioParts,
                row.audioDurationMs,
                row.audioStem,
                row.audioState.runCatching { MarkAudioState.valueOf(this) }
                    .getOrDefault(MarkAudioState.LOCAL),
                row.audioPreSkipSamples,
            )
        },
        textRevision = row.textRevision, editError = row.editError,
        confirmedText = row.text, creatorAccountId = row.creatorAccount,
        autoAppended = row.autoAppended, anchorScope = row.anchorScope,
    )

    init {
        // Republish whenever the owner's rows, the confirmed mirror, the queued edits or
        // the principal change.
        scope.launch {
            try {
                // combine emits only after every source has emitted once, so the principal flow
                // gets an initial Unit and the first projection can happen even if the principal
                // never changes.
                combine(
                    getDao().marksChanged(owner),
                    getDao().marksChanged(confirmedMarksOwner(owner)),
                    getDao().editOpsChanged(owner),
                    principalChanges.onStart { emit(Unit) },
                ) { local, confirmed, edits, trigger -> projectMarks(local, confirmed, edits, trigger) }
                    .collect { published.value = it }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not swallowed. Any other exception ends
                // collection for good, and nothing restarts it.
                throw error
            } catch (_: Exception) {
                // Storage unavailable; the last published marks stay.
            }
        }
    }

    override suspend fun add(
        key: ClipKey, riderId: String, cameraId: String, streamId: String,
        sourcePtsUs: Long, text: String, drawing: MarkDrawing?,
    ): String = addRow(key, riderId, cameraId, streamId, sourcePtsUs, text, drawing,
        UUID.randomUUID().toString(), "moment") { }

    // The hook runs inside the write transaction after the row is put. A null principal makes
    // checkNotNull throw there, which rolls the new row back.
    override suspend fun addThreaded(
        key: ClipKey, riderId: String, cameraId: String, streamId: String,
        sourcePtsUs: Long, text: String, drawing: MarkDrawing?, id: String, anchorScope: String,
        inTransaction: suspend (SpeechPrincipal) -> Unit,
    ): String {
        require(anchorScope == "moment" || anchorScope == "video") { "anchor scope" }
        return addRow(key, riderId, cameraId, streamId, sourcePtsUs, text, drawing, id,
            anchorScope) { inTransaction(checkNotNull(it) { "mark identity changed" }) }
    }

    // Returns the id it was given. It throws IllegalArgumentException for blank names, a negative
    // time, an invalid drawing or text that requireText rejects. It throws RunMarkStorageFull when
    // space or budget runs out, and IllegalStateException when the principal changed or the id is
    // taken.
    private suspend fun addRow(
        key: ClipKey, riderId: String, cameraId: String, streamId: String,
        sourcePtsUs: Long, text: String, drawing: MarkDrawing?, id: String, anchorScope: String,
        inTransaction: suspend (SpeechPrincipal?) -> Unit,
    ): String {
        require(riderId.isNotBlank() && cameraId.isNotBlank() && streamId.isNotBlank()) {
            "a shared mark names its rider, camera and stream"
        }
        require(sourcePtsUs >= 0) { "a mark's time is in the stream, at or after its start" }
        if (drawing != null && !MarkDrawing.valid(drawing)) throw IllegalArgumentException("the drawing is outside its limits")
        // Captured once, so the row's principal fields and the equality recheck inside the
        // transaction refer to the same principal.
        val writer = currentPrincipal()
        val mark = RunMarkRow(
            riderId = riderId, sessionId = key.sessionId, runId = key.runId,
            owner = owner, id = id, cameraId = cameraId,
            streamId = streamId, sourcePtsUs = sourcePtsUs, text = clip(text),
            drawing = drawing?.encode(), creator = owner, deleted = false, seq = 0L, dirty = true,
            sentAtMs = null, retryAtMs = 0L, textRevision = 0L,
            createdAtMs = wallMs(), createText = text, principalAccount = writer?.accountId,
            creatorAccount = writer?.accountId, principalVersion = writer?.bindingVersion ?: 0L,
            anchorScope = anchorScope,
        )
        // Both checks double the byte count. For example, a rowBytes of 1,000 asks capacity for
        // 2,000 plus WRITE_OVERHEAD, and the budget must then grant 2,000.
        val bytes = RunMarkStorage.rowBytes(mark.text, mark.drawing)
        // Room for the row twice over plus a fixed margin.
        if (!withContext(dispatcher) { capacity(bytes * 2 + RunMarkStorage.WRITE_OVERHEAD) }) {
            throw RunMarkStorageFull()
        }
        db.withTransaction {
            // Recheck identity, id and budget in the transaction that writes the row.
            if (currentPrincipal() != writer) {
                throw IllegalStateException("mark identity changed")
            }
            check(
                getDao().mark(owner, riderId, key.sessionId, key.runId, id) == null,
            ) { "mark id exists" }
            val budget = RunMarkStorage.budget(getDao(), owner, limits)
            if (!budget.take(bytes * 2)) throw RunMarkStorageFull()
            // The put comes before the hook, so the hook sees the new row, and an exception from
            // the hook undoes the put.
            getDao().put(mark)
            inTransaction(writer)
        }
        // Called only after the transaction has committed.
        changed()
        return id
    }

    @Throws(IOException::class)
    override suspend fun add(
        key: ClipKey, riderId: String, cameraId: String, streamId: String,
        sourcePtsUs: Long, text: String, drawing: MarkDrawing?, audio: MarkAudioDraft?,
    ): String {
        // Without audio, this takes the plain add path with a random id. With audio, the
        // attachments domain creates the mark and returns its id.
        if (audio == null) return add(key, riderId, cameraId, streamId, sourcePtsUs, text, drawing)
        val domain = attachments ?: error("annotation audio domain unavailable; original retained")
        return domain.importOriginal(
            AnnotationSeed(RunKey(riderId, key), cameraId, streamId, sourcePtsUs, text, drawing),
            audio.capture,
        )
    }

    override suspend fun editText(
        key: ClipKey, riderId: String, id: String, text: String,
    ): RunMarkEditResult = queueText(key, riderId, id, text, append = false)

    override suspend fun appendSpeech(
        key: ClipKey, riderId: String, id: String, text: String,
    ): RunMarkEditResult = queueText(key, riderId, id, text, append = true)

    // Returns Invalid, TooLarge or Unavailable for rejected requests, and Pending with the new
    // operation id once the edit is queued.
    private suspend fun queueText(
        key: ClipKey, riderId: String, id: String, requested: String, append: Boolean,
    ): RunMarkEditResult {
        if (!wellFormed(requested)) return RunMarkEditResult.Invalid
        // This checks the requested text alone. An append is checked again after it is joined with
        // the base text.
        if (requested.toByteArray(Charsets.UTF_8).size > MAX_TEXT_BYTES) {
            return RunMarkEditResult.TooLarge
        }
        // An edit needs a principal, because its account and binding version are written into the
        // operation.
        val signer = currentPrincipal() ?: return RunMarkEditResult.Unavailable
        if (!withContext(dispatcher) {
                capacity(signer.let {
                    requested.toByteArray(Charsets.UTF_8).size * 2L + RunMarkStorage.WRITE_OVERHEAD
                })
            }
        ) {
            throw RunMarkStorageFull()
        }
        val result = db.withTransaction {
            if (currentPrincipal() != signer) {
                return@withTransaction RunMarkEditResult.Unavailable
            }
            val base = getDao().confirmed(owner, riderId, key.sessionId, key.runId, id)
                ?: return@withTransaction RunMarkEditResult.Unavailable
            // A mark that is deleted, never confirmed or failed cannot be edited.
            if (base.deleted || base.seq == 0L || base.failed) {
                return@withTransaction RunMarkEditResult.Unavailable
            }
            val desired = if (append) {
                buildString {
                    append(base.text)
                    // The newline goes in only when both sides are non-empty. Base "a" with "b"
                    // gives "a\nb", base "" with "b" gives "b", and base "a" with "" stays "a".
                    if (base.text.isNotEmpty() && requested.isNotEmpty()) append('\n')
                    append(requested)
                }
            } else requested
            val desiredBytes = desired.toByteArray(Charsets.UTF_8).size
            // The joined length is only checked here. The operation stores the requested text and
            // the append flag, not the joined result.
            if (desiredBytes > MAX_TEXT_BYTES) {
                return@withTransaction RunMarkEditResult.TooLarge
            }
            // Stored content plus queued edit bytes plus twice the request must stay within
            // maxContentBytes. Crossing that limit throws RunMarkStorageFull before anything is
            // written.
            if (getDao().contentBytes(owner) + getDao().editBytes(owner) +
                requested.toByteArray(Charsets.UTF_8).size * 2L > limits.maxContentBytes
            ) {
                throw RunMarkStorageFull()
            }
            val operation = UUID.randomUUID().toString()
            // expectedRevision records the mirror's textRevision at queue time. localOrder is one
            // more than editOrder's value, or 1 when editOrder returns null.
            getDao().putEdit(
                RunMarkEditRow(
                    owner = owner, operationId = operation, riderId = riderId, sessionId = key.sessionId,
                    runId = key.runId, markId = id, accountId = signer.accountId,
                    bindingVersion = signer.bindingVersion, expectedRevision = base.textRevision,
                    text = requested, localOrder = (getDao().editOrder(owner) ?: 0L) + 1L, append = append,
                ),
            )
            RunMarkEditResult.Pending(operation)
        }
        // Runs after every completed transaction, including ones that returned Unavailable or
        // TooLarge.
        changed(); return result
    }

    // Stores a retained stem only on an existing, undeleted row whose audio matches the capture by
    // byte count, SHA-256 and pre-skip samples. Otherwise it returns false, as it also does when
    // there is no principal, no attachments domain or no retained stem, or when the principal
    // changed.
    override suspend fun retainOriginal(
        key: ClipKey,
        riderId: String,
        id: String,
        capture: AnnotationAudioCapture,
    ): Boolean {
        val writer = currentPrincipal() ?: return false
        val domain = attachments ?: return false
        val retained = domain.retainedStem(capture) ?: return false
        return db.withTransaction {
            if (currentPrincipal() != writer) return@withTransaction false
            val row = getDao().mark(owner, riderId, key.sessionId, key.runId, id)
                ?: return@withTransaction false
            if (row.deleted || row.audioBytes != capture.bytes ||
                row.audioSha256 != capture.sha256 ||
                row.audioPreSkipSamples != capture.preSkipSamples
            ) return@withTransaction false
            getDao().put(row.copy(audioStem = retained))
            true
        }
    }

    override suspend fun rerunSpeech(
        key: ClipKey,
        riderId: String,
        id: String,
        requestId: String,
    ): MarkSpeech? = recognizeAgain(RunKey(riderId, key), id, requestId)

    // Prefers the confirmed mirror row over the local row with the same id, and calls changed only
    // when the transaction returns true.
    override suspend fun remove(key: ClipKey, riderId: String, id: String) {
        val removed = db.withTransaction {
            val base = getDao().mark(owner, riderId, key.sessionId, key.runId, id)
            val confirmed = getDao().confirmed(owner, riderId, key.sessionId, key.runId, id)
            val row = confirmed
                ?: base
                ?: return@withTransaction false
            val signer = currentPrincipal()
            // Deleted rows are ignored, and a confirmed row cannot be removed without a principal.
            if (row.deleted || (row.seq > 0 && signer == null)) return@withTransaction false
            // A null signer can reach this branch only for an unconfirmed row, because the line
            // above already returned for a positive seq.
            if (row.seq <= 0 || row.failed || signer == null) {
                // A row written under a principal can be removed only by the same account at the
                // same binding version. A row without a principal can be removed by anyone.
                if (row.principalAccount != null &&
                    (signer?.accountId != row.principalAccount ||
                        signer?.bindingVersion != row.principalVersion)) {
                    return@withTransaction false
                }
                if (row.deleted) return@withTransaction false
                // This reads as (seq 0 and never sent) or failed. Such rows are deleted and the
                // call returns false, so changed is not called for them.
                if (row.seq == 0L && row.sentAtMs == null || row.failed) {
                    // Never sent: drop the row outright.
                    getDao().delete(owner, riderId, key.sessionId, key.runId, id)
                    return@withTransaction false
                }
                // A sent but unconfirmed row becomes a dirty tombstone with its text revision
                // reset.
                getDao().put(row.copy(deleted = true, dirty = true, textRevision = 0L))
                return@withTransaction true
            }
            // On the confirmed path, the row is rewritten into the mirror with its edit fields
            // cleared and deleted left false. The removal travels as a separate REMOVE_PENDING
            // operation with empty text.
            getDao().put(
                row.copy(
                    owner = confirmedMarksOwner(owner), deleted = false, dirty = false,
                    editText = null, editId = null, editError = null,
                ),
            )
            getDao().putEdit(
                RunMarkEditRow(
                    owner = owner, operationId = UUID.randomUUID().toString(), riderId = riderId,
                    sessionId = key.sessionId, runId = key.runId, markId = id,
                    accountId = signer.accountId, bindingVersion = signer.bindingVersion,
                    expectedRevision = row.textRevision,
                    text = "", localOrder = (getDao().editOrder(owner) ?: 0L) + 1L,
                    status = "REMOVE_PENDING",
                ),
            )
            true
        }
        if (removed) changed()
    }

    override suspend fun clear(key: ClipKey, riderId: String) {
        db.withTransaction {
            getDao().deleteOfRun(owner, riderId, key.sessionId, key.runId)
            getDao().deleteOfRun(confirmedMarksOwner(owner), riderId, key.sessionId, key.runId)
        }
    }

    companion object {
        /** The comment-field ceiling. */
        const val MAX_TEXT: Int = 65536
        /** UTF-8 storage and upload bound. */
        const val MAX_TEXT_BYTES: Int = 65536
        /** Whether the text has no unpaired surrogates. */
        fun wellFormed(text: String): Boolean {
            // Walks UTF-16 units. A high surrogate must be followed by a low one, and the pair is
            // skipped together. "a" followed by U+D83D U+DE00 passes, while a lone U+DE00 or a
            // trailing U+D83D fails.
            var i = 0
            while (i < text.length) {
                val high = text[i].isHighSurrogate(); val low = text[i].isLowSurrogate()
                if (high) {
                    if (i + 1 < text.length && text[i + 1].isLowSurrogate()) i += 2
                    else return false
                } else {
                    if (low) return false; i++
                }
            }
            return true
        }

        /**
         * Returns the text unchanged or throws IllegalArgumentException. The 64 KiB in the message
         * is MAX_TEXT_BYTES, 65,536 bytes.
         */
        fun requireText(text: String): String {
            require(wellFormed(text)) { "invalid comment" }
            require(text.toByteArray(Charsets.UTF_8).size <= MAX_TEXT_BYTES) { "comment exceeds 64 KiB" }
            return text
        }

        /**
         * Never shortens the text; it only passes it through requireText.
         */
        fun clip(text: String): String = requireText(text)
    }
}
