/*
 * Keeps one ledger owner's per-camera clip trims, run trims and camera rotations in Room and
 * mirrors them into state flows. Three collectors started in init replace each flow's map whenever
 * the DAO emits. Edits run in Room transactions that write the row and mark the matching metadata
 * item dirty, then fire changed or frameChanged after commit. Frame writes also read the item's
 * revision and journal sequence inside that same transaction and register ownership in
 * SharedFrameOwnership. Scan bookkeeping goes through change, which puts, skips or deletes the
 * camera row.
 */
package video.pose.app.album

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/**
 * Room-backed [ClipTrims] for one ledger owner.
 */
class RoomClipTrims internal constructor(
    internal val db: PoseV2Database,
    internal val owner: String,
    // Work launched here runs under a supervisor child of this scope's job.
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val wallMs: () -> Long = { System.currentTimeMillis() },
    private val changed: () -> Unit = {},
    // Called after frame bytes were written; defaults to [changed].
    private val frameChanged: () -> Unit = changed,
    // Run by [pullFrames].
    private val pull: suspend () -> Unit = {},
    // The signed-in principal an edit is marked dirty under, so the metadata push ships it.
    internal val currentPrincipal: () -> SpeechPrincipal? = { null },
) : ClipTrims {
    // The supervisor is a child of the parent's Job, so cancelling the parent stops every
    // collector, while one child failing leaves its siblings running.
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
    // Each map is replaced wholesale on every DAO emission and stays empty until the first
    // emission arrives.
    internal val _trims = MutableStateFlow<Map<TrimKey, ClipTrim>>(emptyMap())
    internal val _runTrims = MutableStateFlow<Map<ClipKey, RunTrim>>(emptyMap())
    internal val _cameraRotations = MutableStateFlow<Map<String, CameraRotation>>(emptyMap())
    override val trims: StateFlow<Map<TrimKey, ClipTrim>> = _trims
    override val runTrims: StateFlow<Map<ClipKey, RunTrim>> = _runTrims
    override val cameraRotations: StateFlow<Map<String, CameraRotation>> = _cameraRotations

    // Each query passes this store's owner to SharedFrameOwnership, so the view reads state kept
    // there under the owner rather than state held in this instance.
    override val frameOwnership = object : FrameOwnershipView {
        override val ledgerOwner: String get() = owner
        override fun mine(key: TrimKey): String? = SharedFrameOwnership.mine(owner, key)
        override fun generation(key: TrimKey): Long = SharedFrameOwnership.generation(owner, key)
        override fun unknown(key: TrimKey) = SharedFrameOwnership.unknown(owner, key)
    }

    // Returns 0 when FrameEdits has no entry for the key.
    override suspend fun frameWriteId(key: TrimKey): Long =
        withContext(Dispatchers.IO) { FrameEdits.of(db, owner, key) ?: 0L }

    override suspend fun pullFrames() { pull() }

    // Fetches the DAO from the database on every access.
    internal val dao get() = db.clipTrimDao()

    init {
        scope.launch {
            try {
                // Any exception other than cancellation ends this collection quietly and leaves
                // the last published map in place. Cancellation is rethrown so that cancelling the
                // scope still stops the collector.
                dao.trimsChanged(owner).collect { rows -> _trims.value = rows.associate { row -> TrimKey(ClipKey(row.sessionId, row.runId), row.cameraId) to trim(row) } }
            } catch (cause: CancellationException) { throw cause } catch (_: Exception) { }
        }
        scope.launch {
            try { dao.runTrimsChanged(owner).collect { rows -> _runTrims.value = rows.associate { ClipKey(it.sessionId, it.runId) to RunTrim(it.fromMs, it.toMs) } } }
            catch (cause: CancellationException) { throw cause } catch (_: Exception) { }
        }
        scope.launch {
            try { dao.cameraRotationsChanged(owner).collect { rows -> _cameraRotations.value = rows.associate { it.cameraId to CameraRotation(it.rotation, it.setAtMs) } } }
            catch (cause: CancellationException) { throw cause } catch (_: Exception) { }
        }
    }

    // The run trim and its dirty "trim" mark commit together, so a push never sees one without the
    // other. The listener fires only after the commit.
    override suspend fun apply(clip: ClipKey, trim: RunTrim) {
        db.withTransaction {
            dao.putRunTrim(RunTrimRow(owner, clip.sessionId, clip.runId, trim.fromMs, trim.toMs))
            db.clipMetadataDao().markDirty(owner, clip, "trim", principal = currentPrincipal())
        }
        changed()
    }

    // Deleting a run trim also marks "trim" dirty, so the removal is pushed like an edit.
    override suspend fun remove(clip: ClipKey) {
        db.withTransaction {
            dao.deleteRunTrim(owner, clip.sessionId, clip.runId)
            db.clipMetadataDao().markDirty(owner, clip, "trim", principal = currentPrincipal())
        }
        changed()
    }

    override suspend fun pinScreenIdentity(key: TrimKey) {
        db.withTransaction {
            // change opens its own withTransaction, which Room joins to this outer one. The frame
            // is replaced by ClipFrame(0, null), a blank row is created if none exists, and the
            // frame item is marked dirty.
            change(key, ClipMetadataItems.frameItem(key.cameraId)) { row ->
                (row ?: blank(key)).copy(frameJson = ClipFrame(0, null).encode().toString())
            }
            FrameEdits.put(db, owner, key, wallMs())
            // The revision and sequence are read after the row and edit time are written, inside
            // the same transaction.
            val receipt = journal(key)
            SharedFrameOwnership.localWrite(owner, key, receipt.first, receipt.second)
        }
        frameChanged()
    }

    // The receipt is discarded here. writeFrameOwned always passes angleOnly as false.
    override suspend fun setFrame(key: TrimKey, frame: ClipFrame?, angleOnly: Boolean) { writeFrame(key, frame, angleOnly) }

    override suspend fun writeFrameOwned(key: TrimKey, frame: ClipFrame?): FrameWriteReceipt = writeFrame(key, frame, false)

    /** Returns the frame item's sync revision for this owner and the highest
     *  journal sequence seen for this owner or its confirmed metadata owner.
     *  Callers hold the store transaction. */
    internal suspend fun journal(key: TrimKey): Pair<Long, Long> {
        val item = ClipMetadataItems.frameItem(key.cameraId)
        val metadata = db.clipMetadataDao()
        // The revision comes only from this owner's sync row, while the sequence is the larger of
        // this owner's and the confirmed owner's. For example, owner seq 4 and confirmed seq 7
        // give seq 7. A missing row counts as 0.
        val rev = metadata.sync(owner, key.clip.sessionId, key.clip.runId, item)?.rev ?: 0L
        val seq = metadata.sync(confirmedMetadataOwner(owner), key.clip.sessionId, key.clip.runId, item)?.seq ?: 0L
        return rev to maxOf(seq, metadata.sync(owner, key.clip.sessionId, key.clip.runId, item)?.seq ?: 0L)
    }

    private suspend fun writeFrame(key: TrimKey, frame: ClipFrame?, angleOnly: Boolean): FrameWriteReceipt {
        // A null frame, or one that canonical() reduces to null, leaves stored null.
        val canonical = frame?.canonical()
        val stored = canonical?.encode()?.toString()
        var previous: ClipFrame? = null
        // The frame write itself (WriteFrameAction): the take's frame, its edit time and, unless only the angle changes,
        // the camera's rotation that its later takes wear, marked for the metadata push.
        val own = db.withTransaction {
            // WriteFrameAction fills this ref with the frame it replaced, and that becomes the
            // receipt's previous frame.
            val before = Ref.ObjectRef<ClipFrame?>()
            val receipt = WriteFrameAction(before, this, key, angleOnly, canonical, stored)().also {
                // An angle-only write reports the previous frame as ClipFrame(0, null).
                previous = if (angleOnly && before.element != null) ClipFrame(0, null) else before.element
            }
            // Ownership is recorded inside the transaction, from its revision and sequence, so a metadata push can't
            // ship the committed row before its token exists (its acknowledgement would find none, and the pull disown it).
            SharedFrameOwnership.localWrite(owner, key, receipt.first, receipt.second)
        }
        // own is the result of localWrite. Its token and replaced flag go into the returned
        // receipt.
        frameChanged()
        return FrameWriteReceipt(own.token, previous, canonical, own.replaced)
    }

    // A SUGGESTED state drops to NONE and other states are kept. Suggestions are emptied either
    // way, nothing is marked dirty, and a missing row stays missing.
    override suspend fun ignore(key: TrimKey) {
        change(key, markItem = null) { row ->
            row?.copy(state = if (row.state == ClipTrim.State.SUGGESTED.stored) ClipTrim.State.NONE.stored else row.state, suggestedJson = "[]")
        }
    }

    // Trims, the run trim, the run's metadata sync rows and its frame edit times are removed in
    // one transaction. No listener is called.
    override suspend fun clear(clip: ClipKey) {
        db.withTransaction {
            dao.deleteTrims(owner, clip.sessionId, clip.runId)
            dao.deleteRunTrim(owner, clip.sessionId, clip.runId)
            db.clipMetadataDao().deleteOfRun(owner, clip.sessionId, clip.runId)
            FrameEdits.clear(db, owner, clip)
        }
    }

    internal suspend fun row(key: TrimKey): ClipTrimRow? = dao.trim(owner, key.clip.sessionId, key.clip.runId, key.cameraId)
    // Lists the keys whose stored state is still SCANNING.
    internal suspend fun interrupted(): List<TrimKey> = dao.trimsIn(owner, ClipTrim.State.SCANNING.stored).map { TrimKey(ClipKey(it.sessionId, it.runId), it.cameraId) }
    // Creates a blank row when none exists and clears any earlier error.
    internal suspend fun scanning(key: TrimKey, version: String) = change(key, markItem = null) { row ->
        (row ?: blank(key)).copy(state = ClipTrim.State.SCANNING.stored, algorithmVersion = version, error = null)
    }

    // An error takes precedence over suggestions: an error together with two ranges gives FAILED,
    // yet both ranges are still stored. The error is cut to MAX_ERROR characters.
    internal suspend fun scanned(key: TrimKey, version: String, suggested: List<TrimRange>, error: String?) = change(key, markItem = null) { row ->
        val next = when { error != null -> ClipTrim.State.FAILED; suggested.isEmpty() -> ClipTrim.State.NONE; else -> ClipTrim.State.SUGGESTED }
        (row ?: blank(key)).copy(state = next.stored, suggestedJson = json.encodeToString(ranges, suggested), algorithmVersion = version, error = error?.take(MAX_ERROR))
    }

    /** Puts the scan fields of an existing camera record back to [before];
     *  a record left blank with nothing preserved is deleted. */
    internal suspend fun restore(key: TrimKey, before: ClipTrimRow?) = change(key, markItem = null) { row ->
        row?.copy(state = before?.state ?: ClipTrim.State.NONE.stored, suggestedJson = before?.suggestedJson ?: "[]", algorithmVersion = before?.algorithmVersion ?: "", error = before?.error)?.takeUnless { before == null && it.isBlank() }
    }

    /** Pins detected picture angles for the listed clips' records that have
     *  none yet. Does nothing without [angles]. */
    fun pinDefaults(clips: StateFlow<List<Clip>>, angles: CameraPictureAngles? = null) {
        // A new HashSet is passed on each call, so separate calls do not share it.
        if (angles == null) return
        scope.launch { RoomClipTrimsPinDefaults(clips, this@RoomClipTrims, angles, HashSet())(this) }
    }

    /** Stores a detected angle for a record whose frame has no angle yet,
     *  unless the clip's file import owns its frame. Returns whether it wrote. */
    internal suspend fun pinAngle(key: TrimKey, angle: Int, shown: ClipFrame): Boolean {
        // Angle 0 counts as no angle, both for the input and for an existing frame.
        if (angle == 0) return false
        val item = ClipMetadataItems.frameItem(key.cameraId)
        val receipt = db.withTransaction {
            val metadata = db.clipMetadataDao()
            val row = row(key)
            // Only an explicit false lets the write go on; true and null both skip it.
            if (db.fileImport(owner, key.clip) != false) return@withTransaction null
            // A frame that fails to parse is treated as absent, so the shown frame is used as the
            // base.
            val existing = row?.frameJson?.let { frameJson ->
                runCatching { ClipFrame.decode(json.parseToJsonElement(frameJson)) }.getOrNull()
            }
            if (existing != null && existing.angle != 0) return@withTransaction null
            val frame = (existing ?: shown).copy(angle = angle).canonical() ?: return@withTransaction null
            val json = frame.encode()?.toString() ?: return@withTransaction null
            var absent = false
            // absent holds only when the row has no frame and no sync row exists for the frame
            // item. In that case a fresh sync row is inserted instead of marking an existing one
            // dirty.
            if (row?.frameJson == null) {
                if (metadata.sync(owner, key.clip.sessionId, key.clip.runId, item) == null) {
                    absent = true
                }
            }
            dao.putTrim((row ?: blank(key)).copy(frameJson = json))
            if (absent) {
                metadata.put(
                    ClipMetadataSyncRow(
                        owner, key.clip.sessionId, key.clip.runId, item,
                        0L, true, 1L, 0L, true,
                    ),
                )
            } else metadata.markDirty(owner, key.clip, item)
            FrameEdits.put(db, owner, key, wallMs())
            // Ownership is recorded inside the transaction, as writeFrame does.
            journal(key).also { SharedFrameOwnership.localWrite(owner, key, it.first, it.second) }
        }
        // The listener fires only when a row was written, which matches the returned flag.
        if (receipt != null) {
            frameChanged()
        }
        return receipt != null
    }

    // If next returns a row equal to the current one, nothing is written. A null result deletes an
    // existing row, and null with no row does nothing. An ignore on a missing key therefore leaves
    // the table untouched. The optional dirty mark commits in the same transaction.
    internal suspend fun change(key: TrimKey, markItem: String? = null, next: (ClipTrimRow?) -> ClipTrimRow?) {
        db.withTransaction {
            val row = row(key)
            next(row)?.let { if (it != row) dao.putTrim(it) }
                ?: row?.let { dao.deleteTrim(owner, key.clip.sessionId, key.clip.runId, key.cameraId) }
            markItem?.let { db.clipMetadataDao().markDirty(owner, key.clip, it, principal = currentPrincipal()) }
        }
    }

    // The new row has state NONE and an empty suggestion list. Its remaining fields are null or
    // empty.
    internal fun blank(key: TrimKey) = ClipTrimRow(
        owner, key.clip.sessionId, key.clip.runId, key.cameraId,
        ClipTrim.State.NONE.stored, "[]",
        null, null, null, "", null, null,
    )

    // Bad stored data degrades rather than throws: an unknown state becomes NONE, malformed
    // suggestions become an empty list, and an unparseable frame becomes null.
    internal fun trim(row: ClipTrimRow) = ClipTrim(
        ClipTrim.State.entries.firstOrNull { it.stored == row.state } ?: ClipTrim.State.NONE,
        runCatching { json.decodeFromString(ranges, row.suggestedJson) }.getOrDefault(emptyList()), row.error,
        row.frameJson?.let { frameJson -> runCatching { ClipFrame.decode(json.parseToJsonElement(frameJson)) }.getOrNull() },
    )

    companion object {
        const val MAX_ERROR = 200
        // ignoreUnknownKeys lets stored JSON that carries extra fields still decode.
        private val json = Json { ignoreUnknownKeys = true }
        private val ranges = ListSerializer(TrimRange.serializer())
    }
}
