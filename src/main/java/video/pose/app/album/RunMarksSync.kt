package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.PoseBattery
import video.pose.app.speech.SpeechPrincipal
import androidx.room.withTransaction
import kotlinx.serialization.json.JsonObject
import video.pose.app.interval.PoseV2Database
import video.pose.app.album.annotation.AnnotationAudioRemote
import java.util.UUID
import video.pose.app.album.MomentDrawing.DrawEdit

class RunMarksSync internal constructor(
    owner: String,
    private val currentPrincipal: () -> SpeechPrincipal?,
    private val onPulled: () -> Unit,
    private val readGeneration: () -> Long,
    private val admitPrincipal: suspend () -> Unit,
    private val pullWhile: () -> Boolean,
    // When set, the next pass resets the cursor first so it replays everything.
    private var replayAtStartup: Boolean,
    private val db: PoseV2Database,
    /** The signed-in rider; `""` when there is none — see [owner]. */
    riderId: String,
    private val remote: RunMarksRemote,
    private val audioRemote: AnnotationAudioRemote? = null,
    private val threadExtensions: suspend (List<RunMarkRow>) -> Map<List<String>, JsonObject> = { emptyMap() },
    internal val wallMs: () -> Long,
    /** Whether this many more bytes may be stored. */
    private val capacity: (Long) -> Boolean,
    private val limits: RunMarkStorage.Limits,
    private val now: () -> Long = System::currentTimeMillis,
    parent: CoroutineScope,
) {
    // Generation recorded in the cursor before this pass's push; cleared once the pass ends.
    private var mutationGeneration: Long? = null

    private var passReadGeneration = readGeneration()

    /**
     * Serializes passes so the two generation fields are never overwritten by an overlapping pass.
     */
    private val gate = Mutex()

    enum class Pass {
        UNREACHABLE,

        DONE,

        MORE,
    }

    private class PrincipalChanged : RuntimeException()

    /**
     * Runs one sync pass for the selected run under [gate]. Without a principal bound to this device
     * (after one admission attempt) the pass ends as [Pass.DONE]. Otherwise it pushes the selection,
     * then the edit log, checks the principal is still current and pulls. A failed push step or a
     * principal change ends the pass as [Pass.UNREACHABLE]. In the background, a pull that
     * [pullWhile] refuses is deferred and the pass ends as [Pass.DONE].
     */
    internal suspend fun syncSelected(
        afterSelection: suspend () -> Unit,
        afterGroupSettled: suspend () -> Unit,
        background: Boolean,
    ): Pass = gate.withLock {
        var p = currentPrincipal()
        if (p == null) {
            // Admission failures are ignored; the principal is simply read again below.
            try {
                admitPrincipal()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
                throw e
            } catch (_: Exception) {
            }
            p = currentPrincipal()
        }
        /**
         * Only a principal bound to this owner with a positive binding version may sync; otherwise
         * the pass ends as DONE, not UNREACHABLE.
         */
        val principal = p?.takeIf { it.deviceId == owner && it.bindingVersion > 0L }
            ?: return@withLock Pass.DONE
        try {
            if (replayAtStartup) {
                resetCursor()
                // Cleared only after the reset returns, so a reset that throws is retried on the
                // next pass.
                replayAtStartup = false
            }
            passReadGeneration = readGeneration()
            mutationGeneration = dao.cursor(owner)?.generation
            if (!push(principal, afterSelection, afterGroupSettled)) return@withLock Pass.UNREACHABLE
            if (!pushEdits(principal)) return@withLock Pass.UNREACHABLE
            mutationGeneration = null
            requireCurrent(principal)
            if (background && !pullWhile()) {
                PoseBattery.count("album.pull.deferred")
                return@withLock Pass.DONE
            }
            // onPulled runs only after a pull returns normally, never on deferral or early return.
            pull(principal).also { onPulled() }
        } catch (_: PrincipalChanged) {
            Pass.UNREACHABLE
        } finally {
            mutationGeneration = null
        }
    }

    companion object {
        /**
         * `matches` tests the whole string, so no anchors are needed.
         */
        val MARK_ID = Regex("[A-Za-z0-9-]{1,48}")

        val SHORT_ID = Regex("[A-Za-z0-9-]{1,32}")
    }

    /** Rounds attached to create ops, keyed by the marker's artifact key. */
    @Volatile
    private var roundExtensions: Map<List<String>, JsonObject> = emptyMap()

    /** The rider this data belongs to, or `""` when there is none. */
    internal val owner: String = riderId

    internal val dao: RunMarkDao get() = db.runMarkDao()

    internal suspend fun requireCurrent(principal: SpeechPrincipal) {
        // && binds tighter than ||, so the cursor is read only when an expected generation is set;
        // a missing cursor then counts as changed.
        if (currentPrincipal() != principal ||
            readGeneration() != passReadGeneration ||
            mutationGeneration != null && dao.cursor(owner)?.generation != mutationGeneration
        ) {
            throw PrincipalChanged()
        }
    }

    private suspend fun <T> principalTransaction(
        principal: SpeechPrincipal,
        block: suspend () -> T,
    ): T = db.withTransaction {
        // Checked both before and after the block, so a principal or generation change while the
        // block runs throws, and the exception rolls the transaction back.
        requireCurrent(principal)
        val result = block()
        requireCurrent(principal)
        result
    }

    /**
     * Expand one local row into the operations it currently owes. A row not yet synced
     * owes its create, followed by a delete when it has been removed since; a synced row
     * owes a delete once it is removed, and nothing otherwise.
     */
    internal fun opsOf(row: RunMarkRow): List<RunMarkOp> {
        val r = row.riderId
        val s = row.sessionId
        val n = row.runId
        val m = row.id
        val c = row.cameraId
        val st = row.streamId
        val pts = row.sourcePtsUs
        // createText, when set, wins over the current text.
        val t = row.createText ?: row.text
        val ann = row.drawing
        // Audio is attached only when audioBytes > 0; an unrecognised audioState falls back to
        // LOCAL instead of failing.
        val aud = if (row.audioBytes > 0) MarkAudio(
            bytes = row.audioBytes, sha256 = row.audioSha256, parts = row.audioParts,
            durationMs = row.audioDurationMs, stem = row.audioStem,
            state = runCatching { MarkAudioState.valueOf(row.audioState) }.getOrDefault(MarkAudioState.LOCAL),
            preSkipSamples = row.audioPreSkipSamples) else null
        // Rounds for the marker's family ride on the same create row.
        val create = run {
            val ridersFamily = row.artifactKey()
            // Null when no rounds are recorded for this key.
            val rounds = roundExtensions[ridersFamily]
            RunMarkOp.Create(r, s, n, m, c, st, pts, t, ann, aud, rounds)
        }
        val del = RunMarkOp.Delete(row.riderId, row.sessionId, row.runId, row.id)
        return when {
            // seq 0 marks a row not yet synced; if it was also deleted, the create still goes out
            // first and the delete follows.
            row.seq == 0L && !row.deleted -> listOf(create)
            row.seq == 0L -> listOf(create, del)
            row.deleted -> listOf(del)
            else -> emptyList()
        }
    }

    // Sends pending marks in up to 20 rounds; false when a round cannot be completed.
    private suspend fun push(
        expected: SpeechPrincipal,
        beforeRemote: suspend () -> Unit,
        afterRemote: suspend () -> Unit,
    ): Boolean {
        repeat(20) {
            requireCurrent(expected)
            val batch = principalTransaction(expected, pushBatch(expected))
            if (batch.isEmpty()) return true
            roundExtensions = try {
                // Only rows with seq 0 get extensions; this round's map replaces the previous one.
                threadExtensions(batch.filter { row -> row.seq == 0L })
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                return false
            }
            beforeRemote()
            requireCurrent(expected)
            val (sendable, broken) = batch.partition(::sendable)
            if (broken.isNotEmpty()) principalTransaction(expected, runMarksPushBroken(broken, this, expected))
            for (group in groups(sendable)) {
                requireCurrent(expected)
                val audioWork = group.filter { row -> row.audioBytes > 0L && row.seq == 0L }
                for (row in audioWork) {
                    requireCurrent(expected)
                    if (!samePrincipal(row, expected)) return false
                    // Without audioRemote the result is null, which counts as refusal, so unstaged
                    // audio ends the push.
                    val accepted = audioRemote?.stage(row, expected) == true
                    if (!accepted) return false
                    requireCurrent(expected)
                }
                val ops = group.flatMap { row -> opsOf(row) }
                if (ops.isEmpty()) {
                    principalTransaction(expected, runMarksPushGroup(group, this, expected))
                } else {
                    requireCurrent(expected)
                    // A null answer ends the push before the group is recorded locally.
                    val answer = remote.push(ops, expected) ?: return false
                    requireCurrent(expected)
                    principalTransaction(expected, runMarksPushSettle(this, answer, group, expected))
                    afterRemote()
                    requireCurrent(expected)
                }
            }
        }
        // Reached only after 20 non-empty rounds; an empty batch returns true earlier, skipping
        // poke.
        poke()
        return true
    }

    /** Cheap local check that the server accepts the row: non-empty rider,
     *  session and run ids of at most 512 UTF-8 bytes, well-formed mark,
     *  camera and stream ids, a non-negative timestamp, well-formed text of
     *  at most 64 KiB, and a drawing that decodes if there is one. */
    private fun sendable(row: RunMarkRow): Boolean =
        listOf(row.riderId, row.sessionId, row.runId).all { it.isNotEmpty() && it.encodeToByteArray().size <= 512 } &&
            MARK_ID.matches(row.id) && SHORT_ID.matches(row.cameraId) && SHORT_ID.matches(row.streamId) &&
            row.sourcePtsUs >= 0 && RoomRunMarks.wellFormed(row.text) &&
            row.text.encodeToByteArray().size <= RoomRunMarks.MAX_TEXT_BYTES &&
            (row.drawing == null || MarkDrawing.decode(row.drawing) != null)

    /** Splits rows into push groups of at most 50 ops whose estimated body
     *  stays within 507,904 bytes. A row is never split, so a row that alone
     *  exceeds the limits still goes into a group when it starts one. */
    private fun groups(rows: List<RunMarkRow>): List<List<RunMarkRow>> {
        val out = mutableListOf<List<RunMarkRow>>()
        var current = mutableListOf<RunMarkRow>()
        var ops = 0
        // Starts from the size of an empty push body, so the envelope is counted once per group.
        var bytes = runMarksPushBodyBytes(emptyList())
        for (row in rows) {
            val rowOps = opsOf(row)
            // Each op is counted at its estimated size plus one byte, so a row with two 100-byte
            // ops adds 202.
            val rowBytes = rowOps.sumOf { runMarksOpBytes(it) + 1 }
            val fits = ops + rowOps.size <= 50 && bytes + rowBytes <= 507904
            // An empty group takes any row, so an oversized row is never dropped.
            if (fits || current.isEmpty()) {
                current.add(row); ops += rowOps.size; bytes += rowBytes
            } else {
                out.add(current)
                current = mutableListOf(row); ops = rowOps.size
                bytes = runMarksPushBodyBytes(emptyList()) + rowBytes
            }
        }
        // An empty input yields no groups.
        if (current.isNotEmpty()) out.add(current)
        return out
    }

    /**
     * Settles the local row [asked] against the results its batch returned. A `run_gone` anywhere drops
     * every mark of the run. A mark reported deleted turns the row into a tombstone. Otherwise the last
     * result decides by its operation. `forbidden`/`channel_archived` on a delete revert to the server's
     * view, and other misses back off for ten minutes.
     */
    suspend fun settle(asked: RunMarkRow, results: List<RunMarkResult>, principal: SpeechPrincipal) {
        val held = this.dao.mark(owner, asked.riderId, asked.sessionId, asked.runId, asked.id) ?: return
        requireCurrent(principal)
        // Only rows of the current principal are settled.
        if (!samePrincipal(held, principal)) return
        // Read once, so both retry delays share one base, e.g. now 1_000_000 gives notBefore
        // 1_600_000.
        val now = wallMs()
        // results must not be empty: last() throws on an empty list, and this runs before any
        // other check. The last result is the row's own operation.
        val own = results.last()
        // run_gone is checked before the deleted check, so it wins over every other outcome in the
        // batch.
        if (results.any { it.error == "run_gone" }) {
            this.dao.deleteOfRun(owner, asked.riderId, asked.sessionId, asked.runId)
            return
        }
        // Any result in the batch counts, not only the last one.
        val relabel = results.firstOrNull { it.mark?.deleted == true }
        if (relabel != null) {
            // The server reports the mark deleted.
            val movedTo = relabel.seq ?: 0L
            if (asked.seq == 0L && !asked.deleted && held.seq == 0L && !held.deleted) {
                // Never stored upstream: park the row, then record a confirmed tombstone unless a newer
                // confirmed row already exists.
                this.dao.put(held.copy(dirty = false, retryAtMs = 0L, failed = true))
                val confirmed = this.dao.confirmed(owner, held.riderId, held.sessionId, held.runId, held.id)
                // Only a strictly newer confirmed seq is kept. An equal seq is overwritten by the
                // tombstone.
                if (confirmed != null && confirmed.seq > movedTo) return
                this.dao.put(
                    held.copy(
                        owner = confirmedMarksOwner(owner),
                        text = "",
                        drawing = null,
                        deleted = true,
                        seq = movedTo,
                        dirty = false,
                        failed = false,
                    ),
                )
            } else {
                this.dao.put(
                    held.copy(
                        text = "",
                        drawing = null,
                        deleted = true,
                        seq = relabel.seq ?: held.seq,
                        dirty = false,
                        retryAtMs = 0L,
                        failed = false,
                    ),
                )
            }
            return
        }
        // Used only by the delete branch, to see whether an earlier create in the same batch was
        // refused.
        val creating = results.firstOrNull { it.op is RunMarkOp.Create }
        when (own.op) {
            is RunMarkOp.Edit, is RunMarkOp.Draw -> Unit
            is RunMarkOp.Create -> {
                val error = own.error
                if (error == null) {
                    val created = own.mark ?: return
                    // Falls back to the held seq when the result carries none.
                    val seq = own.seq ?: held.seq
                    if (held.deleted && held.dirty) {
                        // Erased during the create: keep the pending delete and only take over the
                        // server's creator and seq.
                        this.dao.put(held.copy(creator = created.creator, seq = seq, retryAtMs = 0L))
                        return
                    }
                    this.dao.put(applied(held, created, seq))
                } else {
                    when (error) {
                        "unavailable" -> this.dao.put(held.copy(retryAtMs = now + 600_000L))
                        else -> if (held.deleted) {
                            // The local delete wins: drop the row instead of retrying the create.
                            this.dao.delete(owner, held.riderId, held.sessionId, held.runId, held.id)
                        } else {
                            // The create was refused: park the row.
                            this.dao.put(held.copy(dirty = false, retryAtMs = 0L, failed = true))
                        }
                    }
                }
            }
            is RunMarkOp.Delete -> {
                val error = own.error
                if (error == null) {
                    // A delete that went through needs no further write.
                } else when (error) {
                    "forbidden", "channel_archived" -> {
                        // The delete did not take: use the server's full view if it sent one, otherwise
                        // revert the local delete.
                        val current = own.mark
                        this.dao.put(
                            if (current != null && current.full) applied(held, current, held.seq)
                            else held.copy(deleted = false, dirty = false, retryAtMs = 0L),
                        )
                    }
                    else -> if (creating?.error in setOf("invalid_camera", "too_many")) {
                        // The create was refused, so nothing upstream is left to delete.
                        this.dao.delete(owner, held.riderId, held.sessionId, held.runId, held.id)
                    } else {
                        // Retry the delete later.
                        this.dao.put(held.copy(retryAtMs = now + 600_000L))
                    }
                }
            }
        }
    }

    private fun applied(held: RunMarkRow, mark: RunMarkWire, seq: Long): RunMarkRow {
        // A mark is ignored when its seq or text revision is older than the held row's, or when it
        // would undelete a row at the same or an older seq.
        if (seq < held.seq || mark.textRevision < held.textRevision ||
            held.deleted && !mark.deleted && seq <= held.seq
        ) return held
        // A partial mark updates only seq, deletion and creator, keeping local content while
        // clearing the dirty and push-failure state.
        if (!mark.full) return held.copy(
            seq = seq,
            deleted = mark.deleted, creator = mark.creator,
            dirty = false,
            principalVersion = 0L,
            failed = false,
        )
        // A full mark carries every content field; a missing required one is a server defect.
        return held.copy(
            cameraId = mark.cameraId!!,
            streamId = mark.streamId!!,
            sourcePtsUs = mark.sourcePtsUs!!,
            text = mark.text!!,
            drawing = mark.drawing,
            creator = mark.creator,
            deleted = mark.deleted,
            seq = seq,
            dirty = false,
            principalVersion = 0L,
            createdAtMs = mark.createdAtMs ?: held.createdAtMs,
            failed = false,
            textRevision = mark.textRevision,
            // Audio metadata from the server replaces the local values; the row then awaits download.
            audioBytes = mark.audio?.bytes ?: held.audioBytes,
            audioSha256 = mark.audio?.sha256 ?: held.audioSha256,
            audioParts = mark.audio?.parts ?: held.audioParts,
            audioDurationMs = mark.audio?.durationMs ?: held.audioDurationMs,
            audioPreSkipSamples = mark.audio?.preSkipSamples ?: held.audioPreSkipSamples,
            audioState = if (mark.audio != null) "REMOTE" else held.audioState,
            autoAppended = mark.autoAppended,
            creatorAccount = mark.creatorAccount,
            anchorScope = mark.anchorScope ?: held.anchorScope,
        )
    }

    /**
     * Bumps the stored cursor generation when the batch contains at least one
     * successful partial (non-full) mark, and remembers the new generation.
     */
    internal suspend fun replayPartialSuccess(results: List<RunMarkResult>) {
        // Errored results and full marks never bump the generation.
        if (results.none { it.error == null && it.mark?.full == false }) return
        val cursor = this.dao.cursor(owner)
        // A missing cursor yields generation 1; a stored generation of 4 becomes 5.
        val next = (cursor?.generation ?: 0L) + 1L
        this.dao.putCursor(RunMarksCursorRow(owner, 0L, next, wallMs(), true))
        mutationGeneration = next
    }

    /**
     * Device, account and binding version must all match.
     */
    internal fun samePrincipal(row: RunMarkRow, principal: SpeechPrincipal): Boolean =
        principal.deviceId == owner &&
            row.principalAccount == principal.accountId &&
            row.principalVersion == principal.bindingVersion

    // Pushes one page of pending edits, one request per edit, and records each outcome
    // locally. Returns false when the remote gives no usable answer.
    private suspend fun pushEdits(p: SpeechPrincipal): Boolean {
        requireCurrent(p)
        // The page size of 50 must match the full-page check at the end.
        val batch = dao.editsForPrincipal(owner, p.accountId, p.bindingVersion, 50)
        requireCurrent(p)
        for (e in batch) {
            // Rechecked around every suspending call, since the principal can change while one
            // waits.
            requireCurrent(p)
            val held = dao.confirmed(owner, e.riderId, e.sessionId, e.runId, e.markId) ?: continue
            requireCurrent(p)
            // Marks the server has never seen have nothing to edit yet.
            if (held.seq == 0L) continue
            val ops = listOf(
                if (e.status == "REMOVE_PENDING") RunMarkOp.Delete(
                    riderId = e.riderId, sessionId = e.sessionId, runId = e.runId, id = e.markId,
                ) else RunMarkOp.Edit(
                    riderId = e.riderId, sessionId = e.sessionId, runId = e.runId, id = e.markId,
                    operationId = e.operationId, expectedRevision = e.expectedRevision,
                    text = e.text, append = e.append,
                ),
            )
            requireCurrent(p)
            val results = remote.push(ops, p) ?: return false
            requireCurrent(p)
            // Only one op was sent, so any other number of results counts as no usable answer.
            val result = results.singleOrNull() ?: return false
            // An unavailable remote stops the page and leaves this edit pending, while other
            // errors are recorded as conflicts.
            if (result.error == "unavailable") return false
            principalTransaction(p) {
                replayPartialSuccess(results)
                // Re-read because the mark may have changed during the push; if it is gone, the
                // edit stays pending.
                val fresh = dao.confirmed(owner, e.riderId, e.sessionId, e.runId, e.markId) ?: return@principalTransaction
                requireCurrent(p)
                val accepted = result.error == null
                dao.putEdit(e.copy(
                    status = when {
                        accepted -> "DONE"
                        e.status == "REMOVE_PENDING" -> "REMOVE_CONFLICT"
                        else -> "CONFLICT"
                    },
                    error = result.error,
                ))
                val remoteMark = result.mark?.takeIf { it.full }
                // Only a full remote mark replaces the local one, and its seq falls back to the
                // held seq.
                val settled = remoteMark?.let { applied(fresh, it, result.seq ?: fresh.seq) } ?: fresh
                dao.put(settled.copy(
                    owner = confirmedMarksOwner(owner),
                    dirty = false,
                    editId = null,
                    editText = null,
                    editError = null,
                ))
                // A clean, confirmed local copy is refreshed as well.
                dao.mark(owner, e.riderId, e.sessionId, e.runId, e.markId)
                    ?.takeIf { it.seq > 0L && !it.failed && !it.dirty }
                    ?.let {
                        dao.put(settled.copy(
                            owner = owner,
                            editId = null,
                            editText = null,
                            editError = null,
                        ))
                    }
            }
        }
        // A full page means more edits may be waiting.
        if (batch.size == 50) poke()
        return true
    }

    /**
     * Reads pages of marks from the remote side, applies them to the local store
     * under the principal's transaction, and advances the stored cursor.
     */
    private suspend fun pull(principal: SpeechPrincipal): Pass {
        val cursor = principalTransaction(principal) {
            val held = dao.cursor(owner)
            when {
                // With no stored cursor, paging starts at seq 0 in generation 0.
                held == null -> RunMarksCursorRow(owner, 0, 0, wallMs()).also { dao.putCursor(it) }
                // A cursor reset more than a day ago restarts from zero under a new generation.
                wallMs() - held.resetAtMs >= 86_400_000L ->
                    RunMarksCursorRow(owner, 0, held.generation + 1, wallMs()).also { dao.putCursor(it) }
                else -> held
            }
        }
        // Pages are applied only while the stored cursor keeps this generation.
        var after = cursor.seq
        var generation = cursor.generation
        repeat(40) { // bounded number of pages per pass
            requireCurrent(principal)
            val page = remote.pull(after, principal) ?: return Pass.UNREACHABLE
            // The remote call suspends, so the principal is checked again before anything is
            // written.
            requireCurrent(principal)
            // A page that goes backwards, or claims more without moving past the cursor, would
            // make the next request repeat the same one, so the pass stops.
            if (page.upTo < after || (page.more && page.upTo == after)) return Pass.UNREACHABLE // no progress
            // Estimated bytes of the page's full rows plus 16 KiB slack; without
            // capacity for them nothing is applied and the pass ends.
            val pageBytes = RunMarkStorage.WRITE_OVERHEAD + page.items.sumOf {
                if (it.mark.full) RunMarkStorage.rowBytes(it.mark.text!!, it.mark.drawing) else 0L
            }
            // An empty page skips the capacity check so that its upTo can still advance the
            // cursor.
            if (page.items.isNotEmpty() && !capacity(pageBytes)) return Pass.DONE
            val outcome = principalTransaction(principal) {
                // Re-read under the transaction; a generation change discards the page.
                val txnCursor = dao.cursor(owner) ?: return@principalTransaction (null to false)
                if (txnCursor.generation != generation) return@principalTransaction (txnCursor to false)
                val current = txnCursor
                val txnBudget = RunMarkStorage.budget(dao, owner, limits)
                var through = current.seq
                var admissionStopped = false
                for (item in page.items) {
                    val held = dao.mark(owner, item.riderId, item.sessionId, item.runId, item.mark.id)
                    // Full marks that are not finally deleted here also update the
                    // confirmed projection.
                    if (item.mark.full && !finallyDeletedHere(item)) {
                        val confirmedOwner = confirmedMarksOwner(owner)
                        val confirmedHeld = dao.mark(
                            confirmedOwner, item.riderId, item.sessionId, item.runId, item.mark.id,
                        )
                        // An equal seq still rewrites, so a replayed page reapplies the same
                        // values.
                        val newConfirmed =
                            confirmedHeld == null || confirmedHeld.seq <= item.seq
                        // Budget is charged only for a confirmed row that does not exist yet;
                        // rewriting an existing one costs nothing here.
                        if (confirmedHeld == null &&
                            !txnBudget.take(RunMarkStorage.rowBytes(
                                item.mark.text!!, item.mark.drawing))
                        ) { admissionStopped = true; break }
                        // A newer confirmed truth must never be erased by an older
                        // in-flight page.
                        if (newConfirmed) {
                            dao.put(RunMarkRow(
                                owner = confirmedOwner, riderId = item.riderId,
                                sessionId = item.sessionId, runId = item.runId,
                                id = item.mark.id, cameraId = item.mark.cameraId!!,
                                streamId = item.mark.streamId!!, sourcePtsUs = item.mark.sourcePtsUs!!,
                                text = item.mark.text!!, drawing = item.mark.drawing,
                                creator = item.mark.creator, deleted = item.mark.deleted,
                                seq = item.seq, dirty = false, sentAtMs = null,
                                retryAtMs = 0L,
                                createdAtMs = item.mark.createdAtMs ?: confirmedHeld?.createdAtMs
                                    ?: wallMs(),
                                textRevision = item.mark.textRevision,
                                audioBytes = item.mark.audio?.bytes ?: 0,
                                audioSha256 = item.mark.audio?.sha256.orEmpty(),
                                audioParts = item.mark.audio?.parts ?: 0,
                                audioDurationMs = item.mark.audio?.durationMs ?: 0,
                                audioPreSkipSamples = item.mark.audio?.preSkipSamples ?: 0,
                                // The local audio copy (an earlier confirmed row's, else this phone's own
                                // mark's) is kept only for the same digest.
                                audioStem = listOfNotNull(confirmedHeld, held)
                                    .firstOrNull { it.audioSha256 == item.mark.audio?.sha256 }?.audioStem.orEmpty(),
                                audioState = if (item.mark.audio != null) "REMOTE" else "NONE",
                                autoAppended = item.mark.autoAppended,
                                creatorAccount = item.mark.creatorAccount,
                                anchorScope = item.mark.anchorScope
                                    ?: confirmedHeld?.anchorScope ?: "moment",
                            ))
                        }
                    }
                    // Older items, failed rows and rows with pending local edits are passed over,
                    // but the cursor still moves past them.
                    if (held != null && held.seq > item.seq) { through = item.seq; continue } // local row is newer
                    if (held != null && held.failed) { through = item.seq; continue }
                    if (held != null && held.dirty) {
                        // A confirmed tombstone of our own deleted row clears its text.
                        if (samePrincipal(held, principal) && held.deleted &&
                            item.mark.deleted && item.mark.full
                        ) {
                            dao.put(held.copy(text = "", drawing = null, seq = item.seq, dirty = false, retryAtMs = 0L))
                        }
                        through = item.seq // local changes pending
                        continue
                    }
                    // Partial marks, deletions of rows never stored here, and live marks that were
                    // finally deleted here leave no local row.
                    if (!item.mark.full || (item.mark.deleted && held == null) ||
                        (!item.mark.deleted && finallyDeletedHere(item))) {
                        through = item.seq // no visible row here
                        continue
                    }
                    // A new row must fit the budget; otherwise the page stops here.
                    if (held == null && !txnBudget.take(RunMarkStorage.rowBytes(
                            item.mark.text!!, item.mark.drawing))) {
                        admissionStopped = true
                        break
                    }
                    // The server values replace the row, but pending edit state, sentAtMs,
                    // createText and the principal fields are carried over from the held row.
                    dao.put(RunMarkRow(
                        owner = owner, riderId = item.riderId, sessionId = item.sessionId,
                        runId = item.runId, id = item.mark.id, cameraId = item.mark.cameraId!!,
                        streamId = item.mark.streamId!!, sourcePtsUs = item.mark.sourcePtsUs!!,
                        text = item.mark.text!!, drawing = item.mark.drawing,
                        creator = item.mark.creator, deleted = item.mark.deleted,
                        seq = item.seq, dirty = false, sentAtMs = held?.sentAtMs, retryAtMs = 0L,
                        // Server time, else the stored time, else now.
                        createdAtMs = item.mark.createdAtMs ?: held?.createdAtMs ?: wallMs(),
                        textRevision = item.mark.textRevision,
                        editText = held?.editText, editBaseRevision = held?.editBaseRevision ?: 0,
                        editId = held?.editId, editError = held?.editError,
                        audioBytes = item.mark.audio?.bytes ?: 0,
                        audioSha256 = item.mark.audio?.sha256 ?: "",
                        audioParts = item.mark.audio?.parts ?: 0,
                        audioDurationMs = item.mark.audio?.durationMs ?: 0,
                        audioPreSkipSamples = item.mark.audio?.preSkipSamples ?: 0,
                        // The local audio copy is kept only for the same digest.
                        audioStem = if (held != null &&
                            held.audioSha256 == item.mark.audio?.sha256) held.audioStem.orEmpty()
                        else "",
                        audioState = if (item.mark.audio != null) "REMOTE" else "NONE",
                        autoAppended = item.mark.autoAppended,
                        createText = held?.createText,
                        principalAccount = held?.principalAccount,
                        creatorAccount = item.mark.creatorAccount,
                        principalVersion = held?.principalVersion ?: 0,
                        anchorScope = item.mark.anchorScope ?: held?.anchorScope ?: "moment",
                    ))
                    through = item.seq
                }
                // On an admission stop the cursor holds the last handled item and stays marked as
                // having more. For example, with items 101, 105 and 110, an upTo of 120, and 110
                // refused, seq becomes 105. Otherwise it jumps to upTo, which may lie past the
                // last item.
                val finalCursor = current.copy(
                    seq = if (admissionStopped) through else page.upTo,
                    replayOwed = admissionStopped || page.more,
                )
                dao.putCursor(finalCursor)
                finalCursor to admissionStopped
            }
            // A missing cursor means there is nothing to advance, so the pass ends.
            val applied = outcome.first ?: return Pass.DONE
            // The stored cursor moved to another generation, so paging restarts from its seq. This
            // still uses up one of the 40 iterations.
            if (applied.generation != generation) {
                after = applied.seq
                generation = applied.generation
                return@repeat
            }
            // An admission stop or the last page ends the pass; otherwise the next page starts at
            // upTo.
            if (outcome.second || !page.more) return Pass.DONE
            after = page.upTo
        }
        // Forty pages were applied and the remote still reports more, so the caller may run
        // another pass.
        return Pass.MORE
    }

    suspend fun drawIf(
        key: RunKey,
        id: String,
        drawing: MarkDrawing?,
        expectedRevision: Long,
    ): MomentDrawing.DrawEdit {
        val encoded = drawing?.encode()
        // A drawing whose encoding does not decode again is rejected before sending.
        if (drawing != null && MarkDrawing.decode(encoded) == null) return DrawEdit.FAILED
        // For a cleared drawing, decoding an undecodable stored value also gives null, so the
        // stored drawing must itself be null to count as landed.
        return guardedWrite(key, id, expectedRevision, {
            RunMarkOp.Draw(key.riderId, key.clip.sessionId, key.clip.runId, id,
                UUID.randomUUID().toString(), expectedRevision, encoded)
        }) { row ->
            !row.deleted && row.textRevision > expectedRevision &&
                MarkDrawing.decode(row.drawing) == drawing &&
                (drawing != null || row.drawing == null)
        }
    }

    suspend fun deleteIf(
        key: RunKey,
        id: String,
        expectedRevision: Long,
    ): MomentDrawing.DrawEdit = guardedWrite(key, id, expectedRevision, {
        RunMarkOp.Delete(key.riderId, key.clip.sessionId, key.clip.runId, id, expectedRevision)
    }) { it.deleted }

    /**
     * Sends the operation once and returns the send's own answer if it gave one (or FAILED if
     * nothing was sent). Otherwise runs a sync pass and classifies the confirmed row inside a
     * transaction: success when the row shows the write landed, failure only when the pass
     * finished with no replay owed and the row still holds the expected revision, UNKNOWN
     * otherwise or when the principal changed.
     */
    private suspend fun guardedWrite(
        key: RunKey,
        id: String,
        expectedRevision: Long,
        op: () -> RunMarkOp,
        landed: (RunMarkRow) -> Boolean,
    ): MomentDrawing.DrawEdit {
        var sent: SpeechPrincipal? = null
        // A non-null answer from the send is final; otherwise the callback records the principal
        // used.
        sendGuarded(key, id, expectedRevision, op) { sent = it }?.let { return it }
        // No recorded principal means nothing was sent.
        val last = sent ?: return DrawEdit.FAILED
        // Cancellation is rethrown so the caller's coroutine still stops; any other sync error
        // only rules out FAILED, leaving success or UNKNOWN.
        val pass = try { sync() } catch (c: CancellationException) { throw c } catch (_: Exception) { Pass.UNREACHABLE }
        return db.withTransaction {
            val dao = this.dao
            val row = dao.confirmed(owner, key.riderId, key.clip.sessionId, key.clip.runId, id)
            // A missing cursor counts as not replayed, so FAILED is never reported without a DONE
            // pass and a cursor showing no replay owed.
            val replayed = pass == Pass.DONE && dao.cursor(owner)?.replayOwed == false
            when {
                // Checked first, so a principal change yields UNKNOWN even when the row shows the
                // write landed.
                currentPrincipal() != last -> DrawEdit.UNKNOWN
                row != null && landed(row) -> DrawEdit(true, row.textRevision)
                replayed && row != null && !row.deleted && row.textRevision == expectedRevision ->
                    DrawEdit.FAILED
                else -> DrawEdit.UNKNOWN
            }
        }
    }

    // Guarded send of a run mark: takes the gate, checks the current principal, confirms the local
    // row in a transaction, pushes the operation to the remote, and then records the answer locally.
    private suspend fun sendGuarded(
        key: RunKey,
        id: String,
        expectedRevision: Long,
        op: () -> RunMarkOp,
        onSent: (SpeechPrincipal) -> Unit = {},
    ): MomentDrawing.DrawEdit? = gate.withLock {
        val principal = currentPrincipal() ?: return@withLock MomentDrawing.DrawEdit.FAILED
        // The binding version must be positive.
        if (principal.deviceId != owner || principal.bindingVersion <= 0L) {
            return@withLock MomentDrawing.DrawEdit.FAILED
        }
        val generation = readGeneration()
        val (riderId, sessionId, runId) = Triple(key.riderId, key.clip.sessionId, key.clip.runId)
        db.withTransaction {
            val held = dao.confirmed(owner, riderId, sessionId, runId, id)
                ?: return@withTransaction MomentDrawing.DrawEdit.FAILED
            val local = dao.mark(owner, riderId, sessionId, runId, id)
            // Only a clean, undeleted, non-failed row the server has sequenced (seq above zero)
            // may be sent.
            if (!sendGuardedCurrent(principal, generation) || held.deleted || held.failed || held.seq == 0L || local?.dirty == true) {
                return@withTransaction MomentDrawing.DrawEdit.FAILED
            }
            if (dao.pendingEditsOf(owner, riderId, sessionId, runId, id) > 0) return@withTransaction MomentDrawing.DrawEdit.FAILED
            // A stale revision blocks rather than fails.
            if (held.textRevision != expectedRevision) return@withTransaction MomentDrawing.DrawEdit(false, conflict = true)
            // Null means every check passed and the send goes ahead.
            null
        }?.let { return@withLock it }

        val op = op()
        val pushed = try {
            remote.pushGuarded(op, principal)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure may have come after the write landed, so it counts as unknown
            // rather than not written.
            GuardedPush.Unknown
        }
        val answered = when (pushed) {
            GuardedPush.NotWritten -> return@withLock MomentDrawing.DrawEdit.FAILED
            GuardedPush.Unknown -> null
            is GuardedPush.Answered -> pushed.results.singleOrNull()
        }
        // With no single result the outcome is unknown: onSent runs, nothing local changes, and
        // null is returned.
        if (answered == null) {
            onSent(principal)
            return@withLock null
        }
        // The principal or generation may have changed during the remote call, so it is checked
        // here and again inside the transaction.
        if (!sendGuardedCurrent(principal, generation)) return@withLock MomentDrawing.DrawEdit.FAILED
        db.withTransaction {
            if (!sendGuardedCurrent(principal, generation)) {
                return@withTransaction MomentDrawing.DrawEdit.FAILED
            }
            val fresh = dao.confirmed(owner, riderId, sessionId, runId, id)
                ?: return@withTransaction MomentDrawing.DrawEdit.FAILED
            val wire = answered.mark
            // A partial answer bumps the cursor generation.
            if (answered.error == null && wire != null && !wire.full) {
                val cursor = dao.cursor(owner)
                // For example, stored generation 4 becomes 5, and with no cursor it becomes 1.
                dao.putCursor(RunMarksCursorRow(owner = owner, seq = 0L, generation = (cursor?.generation ?: 0L) + 1L, resetAtMs = wallMs(), replayOwed = true))
            }
            val serverSeq = answered.seq ?: fresh.seq
            // A remote delete is applied only if its seq is not older than the local row's.
            val settled = if (wire != null && wire.deleted && serverSeq >= fresh.seq) {
                fresh.copy(text = "", drawing = null, deleted = true, seq = serverSeq, dirty = false, textRevision = 0L)
            } else if (wire != null && wire.full) {
                applied(fresh, wire, serverSeq)
            } else {
                fresh
            }
            if (settled != fresh) {
                dao.put(settled.copy(owner = confirmedMarksOwner(owner), dirty = false, editText = null, editId = null, editError = null))
                val live = dao.mark(owner, riderId, sessionId, runId, id)
                // The owner's own row is overwritten only when clean, keeping its pending edit
                // fields.
                if (live != null && live.seq > 0L && !live.failed && !live.dirty) {
                    dao.put(settled.copy(owner = owner, editText = live.editText, editId = live.editId, editError = live.editError))
                }
            }
            when {
                answered.error == "text_conflict" ->
                    MomentDrawing.DrawEdit(false, conflict = true)
                answered.error == null && wire != null -> when {
                    op is RunMarkOp.Delete && !wire.deleted ->
                        MomentDrawing.DrawEdit.FAILED
                    op is RunMarkOp.Draw && wire.deleted ->
                        MomentDrawing.DrawEdit.FAILED
                    else ->
                        MomentDrawing.DrawEdit(true, revision = wire.takeIf { it.full }?.textRevision)
                }
                else -> MomentDrawing.DrawEdit.FAILED
            }
        }
    }

    /** 校验当前账号与凭据代数仍是给定的值。 */
    private fun sendGuardedCurrent(p: SpeechPrincipal, generation: Long): Boolean =
        currentPrincipal() == p && readGeneration() == generation

    /** 该项对应的 run 是否已在 lifecycle 行中 terminal（PURGED/EXPIRED 且属本人 rider）；无行时为 false。 */
    private suspend fun finallyDeletedHere(item: RunMarkItem): Boolean =
        db.albumDao().lifecycle(owner, item.sessionId, item.runId)?.let {
            // Both conditions must hold: a PURGED or EXPIRED row recorded for another rider does
            // not count as deleted here.
            it.state in setOf("PURGED", "EXPIRED") && it.recordedRider(owner) == item.riderId
        } ?: false

    /**
     * Returning Nothing lets the call stand where any type is expected, and the given exception is
     * thrown unchanged.
     */
    private fun <T : Throwable> rethrow(e: T): Nothing = throw e

    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.IO)

    // Conflated, so pokes arriving during a pass collapse into one further pass.
    private val work = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (signal in work) {
                try {
                    if (syncSelected(noOpSync, noOpSync, background = true) == Pass.MORE) poke()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // A failed pass waits for the next poke.
                }
            }
        }
        poke()
    }

    fun poke() {
        work.trySend(Unit)
    }

    suspend fun sync(): Pass = syncSelected(noOpSync, noOpSync, background = false)

    // Rewinds the cursor to the start under a new generation, then schedules a pass.
    suspend fun resetCursor() {
        db.withTransaction {
            val cur = dao.cursor(owner)
            dao.putCursor(RunMarksCursorRow(owner, 0L, (cur?.generation ?: 0L) + 1, wallMs(), true))
        }
        poke()
    }
}
