/*
 * Keeps one owner's run voiceovers in step with a remote service. Push uploads locally dirty rows:
 * audio and face bytes go part by part, then a create or delete call is made and its answer is
 * reconciled. Pull reads server pages into rows under the published owner and advances a stored
 * cursor in the same transaction. A single background coroutine drains a conflated channel, waits
 * out a debounce and runs passes under a mutex, while fetch and fetchFace use a second mutex.
 * Every database write is checked against a Fence of principal, read generation and cursor
 * generation, and is dropped or rolled back once any of them changes. Fetches download into
 * temporary files, check size and SHA-256, evict cached files to stay under a byte cap, and
 * promote with moves that can be undone.
 */
package video.pose.app.album

import androidx.room.withTransaction
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.PoseBattery
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import video.pose.app.album.annotation.AnnotationRequestPrincipal
import java.security.MessageDigest
import video.pose.core.util.toHex
import java.util.UUID
import java.io.RandomAccessFile
import kotlin.math.min

/**
 * Injected hooks let callers shape each pass: capacity vetoes local writes by size, ready is
 * awaited before fetches, foreground gates face work, threadGate can hold unsent live rows,
 * onRefused reports rows a create left failed, and pullWhile can defer the pull half of background
 * passes.
 */
class RunVoiceoversSync internal constructor(
    private val db: PoseV2Database,
    private val owner: String,
    private val remote: RunVoiceoversRemote,
    private val files: VoiceoverFiles,
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val debounceMs: Long = 2000L,
    // Called with how many cached takes would hold files after an apply; false refuses the apply.
    private val capacity: (Long) -> Boolean = { true },
    private val ready: suspend () -> Unit = {},
    private val foreground: () -> Boolean = { true },
    private val currentPrincipal: () -> SpeechPrincipal? = { null },
    private val readGeneration: () -> Long = { 0L },
    private val threadGate: suspend (RunVoiceoverRow) -> ThreadCreateGate =
        { ThreadCreateGate.LEGACY },
    private val onRefused: () -> Unit = {},
    private val pullWhile: () -> Boolean = { true },
) {
    // Result of one pass. UNREACHABLE means a remote call gave no answer, the fence was lost
    // during push, or capacity refused a page. MORE makes the background loop poke itself so
    // another pass follows.
    enum class Pass {
        UNREACHABLE,

        DONE,

        MORE,
    }

    // A SupervisorJob child of the parent's Job, so cancelling the parent stops the loop, while a
    // failing child does not cancel its siblings.
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)

    // Conflated, so any number of pokes made before the loop reads one collapse into a single
    // pending pass.
    private val work = Channel<Unit>(Channel.CONFLATED)

    // Serialises sync passes; fetchGate below serialises fetch and fetchFace separately, so a
    // download can overlap a running pass and relies on fences instead.
    private val gate = Mutex()

    private val fetchGate = Mutex()

    // Makes the first pass of this instance rewind the cursor, so everything is pulled again from
    // seq 0 under a fresh generation.
    private var startupReplay = true

    private val dao get() = db.runVoiceoverDao()

    init {
        scope.launch {
            for (signal in work) {
                // Each signal waits debounceMs (2000 by default) before the pass, giving bursts of
                // pokes time to conflate.
                delay(debounceMs)
                try {
                    // MORE queues one more signal, so a pass cut short by the push round limit or
                    // the page limit continues after another debounce.
                    if (sync(true) == Pass.MORE) poke()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop instead of being swallowed
                    // like an ordinary failure.
                    throw e
                } catch (e: Exception) {
                    // A failed pass waits for the next signal.
                }
            }
        }
        // Queues the first pass, which runs the startup replay.
        poke()
    }

    fun poke() {
        // trySend on a conflated channel does not suspend; a signal already waiting simply stays.
        work.trySend(Unit)
    }

    // Rewinds this owner's cursor to the start under a new generation, then schedules a pass.
    suspend fun resetCursor() {
        // Read and write happen in one transaction. Example: a cursor at generation 3 becomes seq
        // 0, generation 4; a missing cursor gets generation 1. The bump makes every fence captured
        // earlier invalid, so passes already running stop writing.
        db.withTransaction {
            val cur = dao.cursor(owner)
            dao.putCursor(
                RunVoiceoversCursorRow(
                    owner,
                    0L,
                    (cur?.generation ?: 0L) + 1,
                    wallMs(),
                    true,
                )
            )
        }
        poke()
    }

    companion object {
        /**
         * Rows taken per push round.
         */
        const val BATCH = 20

        /**
         * Byte cap on cached fetched audio and face files, used by evictFor.
         */
        const val FETCHED_CAP_BYTES = 1073741824L

        /**
         * Pages pulled at most in one pass before returning MORE.
         */
        const val MAX_PAGES = 40

        /**
         * Push rounds per pass; after the last one push pokes so the rest waits for the next pass.
         */
        private const val MAX_ROUNDS = 10

        /**
         * Equal to CHUNK_BYTES (both 262144), so the part count from parts() matches the offsets
         * readPart uses for audio.
         */
        const val PART_BYTES = 262144

        const val RESET_AFTER_MS = 86400000L

        const val RETRY_AFTER_MS = 600000L

        /**
         * Estimated local bytes per pulled row, used only for the capacity check in pull.
         */
        private const val ROW_BYTES = 1536L

        /**
         * Fixed bytes added to each page's capacity estimate.
         */
        private const val WRITE_OVERHEAD = 16384L

        /**
         * Lock shared by every instance, so moves, restores and discards of cache files never
         * interleave.
         */
        private val fileMoves = Any()

        /**
         * audioSha256 must be exactly 64 lowercase hex characters, otherwise createOne marks the
         * row failed without uploading.
         */
        private val SHA = Regex("[0-9a-f]{64}")

        // Identity of a regular file without following links; null if it is missing or unreadable.
        private fun fileIdentity(file: File): Any? =
            runCatching {
                // fileKey() may be null on file systems that give no key; the identity is then
                // null and the file counts as missing.
                Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                    .takeIf { it.isRegularFile }
                    ?.fileKey()
            }.getOrNull()

        // Number of PART_BYTES-sized parts needed to hold the given byte count.
        fun parts(bytes: Long): Int {
            val part = PART_BYTES.toLong()
            // Ceiling division: 262144 bytes gives 1 part, 262145 gives 2, and 0 bytes gives 0
            // parts, so nothing is uploaded.
            return ((bytes + part - 1L) / part).toInt()
        }
    

        /**
         * Reserve added to the size asked of capacity when downloading audio or a face.
         */
        private const val CACHE_HEADROOM_BYTES = 16 * 1024L

        private const val CHUNK_BYTES = 256 * 1024
    }

    // A caller-driven pass never consults pullWhile, so it always pulls once push succeeds.
    suspend fun sync(): Pass = sync(background = false)

    // One pass under the gate: optional startup cursor reset, then capture, push and pull.
    private suspend fun sync(background: Boolean): Pass {
        return gate.withLock {
            // resetCursor also pokes, so the startup pass is followed by another queued pass.
            if (startupReplay) resetCursor()
            startupReplay = false
            // Without a principal, or if the scope changes while capturing, there is nothing to
            // sync and the pass reports DONE.
            val fence = capture() ?: return Pass.DONE
            // Push stops on a lost fence or an unreachable server; pull is skipped so the cursor
            // does not advance past unsent local changes.
            if (!push(fence)) return Pass.UNREACHABLE
            // Only background passes may defer the pull; the deferral is counted and the pass
            // reports DONE, not MORE.
            if (background && !pullWhile()) {
                PoseBattery.count("album.pull.deferred")
                return Pass.DONE
            }
            pull(fence)
        }
    }

    private fun keyOf(row: RunVoiceoverRow): VoiceoverKey =
        VoiceoverKey(row.riderId, row.sessionId, row.runId, row.id)

    // Reads the stored copy of the given row.
    private suspend fun reread(row: RunVoiceoverRow): RunVoiceoverRow? =
        dao.row(row.owner, row.riderId, row.sessionId, row.runId, row.id)

    // True while the principal and read generation still match the fence.
    private fun current(fence: Fence): Boolean =
        currentPrincipal() == fence.principal && readGeneration() == fence.readGeneration

    // Thrown inside transactions to roll back writes made after the fence was lost; callers catch
    // it and return null or false.
    private class ScopeChanged : RuntimeException()

    // Captures a fence for the current principal and read generation inside one transaction,
    // starting a new cursor generation when the held cursor is a day old or missing.
    // Returns null when there is no principal or the scope changes during the transaction.
    private suspend fun capture(): Fence? {
        /**
         * Principal and read generation are read once up front and compared again inside the
         * transaction, both before and after the cursor write.
         */
        val principal = currentPrincipal() ?: return null
        val epoch = readGeneration()
        return try {
            db.withTransaction {
                if (currentPrincipal() != principal || readGeneration() != epoch) return@withTransaction null
                val held = dao.cursor(owner)
                // A missing cursor counts as age 0. Example: resetAtMs 1000 and wall time 86401000
                // give 86400000, which starts a new generation.
                val ageMs = held?.let { wallMs() - it.resetAtMs } ?: 0L
                val cursor = when {
                    held == null -> RunVoiceoversCursorRow(owner, 0L, 0L, wallMs(), true)
                    // one day
                    ageMs >= RESET_AFTER_MS ->
                        RunVoiceoversCursorRow(owner, 0L, held.generation + 1L, wallMs(), true)
                    else -> held
                }
                // Only a changed cursor is written, so an ordinary pass leaves the stored row
                // untouched.
                if (cursor != held) dao.putCursor(cursor)
                // Throwing rather than returning null rolls back the cursor write just made.
                if (currentPrincipal() != principal || readGeneration() != epoch) throw ScopeChanged()
                Fence(principal, cursor.generation, epoch)
            }
        } catch (changed: ScopeChanged) {
            null // principal or read generation changed during the transaction
        }
    }

    // The fence is still valid only while it is current and the stored cursor has its generation.
    private suspend fun valid(fence: Fence): Boolean {
        // Checked before and after the read, since the principal can change while the query
        // suspends.
        if (!current(fence)) return false
        val cursor = dao.cursor(owner)?.generation
        return current(fence) && cursor != null && cursor == fence.generation
    }

    // Runs the block in a transaction, returning null when the fence stops being valid on the way.
    private suspend fun <T> guarded(fence: Fence, block: suspend () -> T): T? = try {
        // Validity is checked on entry, after the block (throwing to roll back its writes) and
        // again after commit, where a lost fence turns the committed result into null.
        db.withTransaction {
            if (!valid(fence)) return@withTransaction null
            block().also { if (!valid(fence)) throw ScopeChanged() }
        }.takeIf { valid(fence) }
    } catch (_: ScopeChanged) {
        null
    }

    // Runs the remote call with the fence's principal as a coroutine context element, not the
    // principal current at call time.
    private suspend fun <T> request(fence: Fence, block: suspend () -> T): T =
        withContext(AnnotationRequestPrincipal(fence.principal)) { block() }

    // A face marked omitted locally compares as null, so a server echo without a face still
    // matches.
    private fun matches(row: RunVoiceoverRow, wire: VoiceoverWire): Boolean =
        keyOf(row) == wire.key &&
            row.creator == wire.creator &&
            row.cameraId == wire.cameraId &&
            row.durationMs == wire.durationMs &&
            row.audioBytes == wire.audioBytes &&
            row.audioSha256 == wire.audioSha256 &&
            row.face().takeUnless { row.faceOmitted } == wire.face

    // When the face was dropped after some parts were uploaded, their indices are listed as
    // orphans: facePartsDone 3 gives [0, 1, 2].
    private fun createOf(row: RunVoiceoverRow, thread: JsonObject? = null): VoiceoverCreate {
        val key = keyOf(row)
        return VoiceoverCreate(
            key = key,
            cameraId = row.cameraId,
            durationMs = row.durationMs,
            audioBytes = row.audioBytes,
            audioSha256 = row.audioSha256,
            audioParts = parts(row.audioBytes),
            timeline = row.timeline.orEmpty(),
            face = row.face().takeUnless { row.faceOmitted },
            faceOrphans = if (row.faceOmitted) (0 until row.facePartsDone).toList() else emptyList(),
            thread = thread,
        )
    }

    // Returns false when the fence is lost or a remote call goes unanswered, which makes sync
    // report UNREACHABLE.
    private suspend fun push(fence: Fence): Boolean {
        var rounds = 0
        while (rounds++ < MAX_ROUNDS) {
            if (!valid(fence)) return false
            // Candidates are dirty, not failed, past their retry time, not drafts, and owned by
            // the fence's principal.
            val mine = dao.scopeRows(owner).filter {
                it.dirty && !it.failed && it.retryAtMs <= wallMs() &&
                    it.state != "DRAFT" && it.ownedBy(fence.principal)
            }
            // Live rows without a seq yet wait while the thread gate holds them;
            // deleted rows and rows that already have a seq always go through.
            val ready = mine.filter { row -> row.deleted || row.seq > 0L || !threadGate(row).hold }
            // Only the first BATCH ready rows are handled per round; the rest wait for the next
            // round.
            val batch = ready.take(BATCH)
            // No ready rows left means push finished within its round limit.
            if (batch.isEmpty()) return true
            for (asked in batch) {
                when {
                    // A deleted row the server has sequenced needs a remote delete.
                    asked.deleted && asked.seq > 0 -> if (!removeOne(asked, fence)) return false
                    // A deleted row that was never sent is removed locally without contacting the
                    // server. A deleted row that was sent but never sequenced falls through to
                    // createOne.
                    asked.deleted && asked.sentAtMs == null -> guarded(fence) {
                        dao.delete(asked.owner, asked.riderId, asked.sessionId, asked.runId, asked.id)
                    }
                    else -> {
                        val reached = createOne(asked, fence)
                        dao.row(asked.owner, asked.riderId, asked.sessionId, asked.runId, asked.id)
                            ?.takeIf { it.failed }?.let { onRefused() }
                        if (!reached) return false
                    }
                }
            }
        }
        // All rounds used with rows still possibly waiting: poke so a later pass continues.
        poke()
        return true
    }

    // Returns false only for a lost fence, an unanswered request or a face step outside the
    // foreground; every outcome recorded on the row returns true so push moves on.
    private suspend fun createOne(asked: RunVoiceoverRow, fence: Fence): Boolean {
        if (!valid(fence) || !asked.ownedBy(fence.principal)) return false
        val key = keyOf(asked)
        val timeline = asked.timeline
        // A missing or undecodable timeline or a malformed hash cannot be sent; a live row becomes
        // failed, a deleted one just stops being dirty.
        if (timeline == null || VoiceoverTimeline.decode(timeline) == null || !SHA.matches(asked.audioSha256)) {
            guarded(fence) {
                reread(asked)?.let { row -> dao.put(row.copy(dirty = false, failed = !row.deleted)) }
            }
            return true
        }

        var row = asked
        var uploadedFromZero = false
        if (!row.deleted) {
            // Upload the audio part by part, resuming after the last stored part.
            val file = files.audio(row.audioStem)
            val total = parts(row.audioBytes)
            // Remembered so an audio_mismatch after a resumed upload can restart from part 0,
            // while one after a full upload marks the row failed.
            if (row.partsDone == 0) uploadedFromZero = true
            while (row.partsDone < total) {
                val idx = row.partsDone
                // readPart returns null when the file length no longer equals audioBytes; the row
                // is then marked failed instead of uploading changed bytes.
                val bytes = withContext(dispatcher) { readPart(file, idx, row.audioBytes) }
                    ?: run {
                        guarded(fence) {
                            reread(asked)?.let { dao.put(it.copy(dirty = false, failed = true)) }
                        }
                        return true
                    }
                // Each part is sent with its own SHA-256.
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
                if (!valid(fence)) return false
                val answer = request(fence) { remote.putPart(key, idx, bytes, sha) } ?: return false
                when (answer) {
                    VoiceoverPartAnswer.Stored -> {
                        // partsDone is stored after every accepted part, so a later pass resumes
                        // at the next index. A vanished row ends the attempt.
                        row = guarded(fence) {
                            val now = reread(asked) ?: return@guarded null
                            now.copy(partsDone = idx + 1).also { dao.put(it) }
                        } ?: return true
                    }
                    VoiceoverPartAnswer.StagingFull -> {
                        // Staging is full: try again in ten minutes.
                        guarded(fence) {
                            reread(asked)?.let { dao.put(it.copy(retryAtMs = wallMs() + RETRY_AFTER_MS)) }
                        }
                        return true
                    }
                }
            }
        }

        val face = row.face()
        if (!row.deleted && face != null && !row.faceOmitted) {
            // Faces are uploaded only while in the foreground; leaving it returns false, so push
            // reports the pass as UNREACHABLE.
            while (row.facePartsDone < face.parts) {
                if (!foreground()) return false
                val idx = row.facePartsDone
                // Face parts are read with a larger chunk size than audio parts.
                val bytes = readPart(files.face(row.audioStem), idx, face.bytes, 8_388_608)
                if (!valid(fence)) return false
                val ok = if (bytes == null) {
                    false
                } else {
                    request(fence) { remote.putFacePart(key, idx, bytes) } ?: return false
                }
                // An unreadable or rejected face is dropped and the voiceover goes without it.
                row = guarded(fence) {
                    val held = reread(asked) ?: return@guarded null
                    (if (ok) held.copy(facePartsDone = idx + 1) else held.copy(faceOmitted = true))
                        .also { dao.put(it) }
                } ?: return true
                // Stops after a dropped face, or when the row was deleted meanwhile.
                if (!ok || row.deleted) break
            }
        }

        // The gate is asked again on the latest stored row; a vanished row ends the attempt.
        val thread = reread(asked)?.let { threadGate(it) } ?: return true
        // A held live row waits; a deleted row goes on so its create can settle.
        if (thread.hold && !asked.deleted) return true

        // sentAtMs is stamped only on the first attempt; once set, push no longer deletes the row
        // locally without asking the server.
        val sent = guarded(fence) {
            val now = reread(asked) ?: return@guarded null
            (if (now.sentAtMs == null) now.copy(sentAtMs = wallMs()) else now).also { dao.put(it) }
        } ?: return true
        // A row with a face needs the foreground for its create as well.
        if (sent.face() != null && !foreground()) return false
        if (!valid(fence)) return false

        var submitted = sent
        // One create is sent, so exactly one result is expected.
        var result = (request(fence) { remote.create(listOf(createOf(submitted, thread.extension))) }
            ?: return false).single()
        // The server refused the face: send the voiceover again without it.
        if (result.error in setOf("face_invalid", "face_missing", "face_mismatch") && !sent.faceOmitted) {
            submitted = guarded(fence) {
                reread(asked)?.copy(faceOmitted = true)?.also { dao.put(it) }
            } ?: return true
            if (!valid(fence)) return false
            result = (request(fence) { remote.create(listOf(createOf(submitted, thread.extension))) }
                ?: return false).single()
        }

        // A live echo must be confirmed against what was sent before the row can count as synced.
        if (result.error == null && result.voiceover?.deleted == false) {
            if (!valid(fence)) return false
            // If the echo has no timeline, the voiceover is fetched again; no answer returns false
            // and the row stays dirty.
            val confirmed = if (result.voiceover?.timeline != null) {
                result.voiceover
            } else {
                (request(fence) { remote.one(key) } as? VoiceoverFetch.Found)?.wire ?: return false
            }
            if (!valid(fence)) return false
            // Metadata or a decoded timeline that differs from what was sent marks the row failed
            // instead of treating it as synced.
            if (confirmed == null || !matches(submitted, confirmed) ||
                VoiceoverTimeline.decode(confirmed.timeline) != VoiceoverTimeline.decode(submitted.timeline)
            ) {
                guarded(fence) {
                    reread(asked)?.let { dao.put(it.copy(dirty = false, failed = true)) }
                }
                return true
            }
        }

        // Reconcile the local row with the server's answer.
        guarded(fence) {
            val held = reread(asked) ?: return@guarded
            val wire = result.voiceover
            // An answer for another key, or a live echo that doesn't match the stored row, marks
            // the row failed and changes nothing else.
            if (result.key != keyOf(held) ||
                wire != null && (wire.key != keyOf(held) || !wire.deleted && !matches(held, wire))
            ) {
                dao.put(held.copy(dirty = false, failed = true))
                return@guarded
            }
            val now = wallMs()
            when {
                // The run is gone on the server, so every voiceover of that run is marked deleted
                // here.
                result.error == "run_gone" -> clearRun(held)
                // The server holds a tombstone for a live create that never had a seq: the local
                // row fails, and a tombstone carrying the server's metadata and no timeline is
                // published.
                wire != null && wire.deleted && submitted.seq == 0L && !submitted.deleted && !held.deleted -> {
                    dao.put(held.copy(dirty = false, retryAtMs = 0L, failed = true))
                    publishConfirmed(
                        held.copy(
                            owner = voiceoverPublishedOwner(owner),
                            creator = wire.creator,
                            cameraId = wire.cameraId,
                            durationMs = wire.durationMs,
                            audioBytes = wire.audioBytes,
                            audioSha256 = wire.audioSha256,
                            audioStem = files.stem(voiceoverPublishedOwner(owner), wire.key),
                            timeline = null,
                            deleted = true,
                            seq = wire.seq,
                            dirty = false,
                            failed = false,
                            faceJson = wire.face?.json()?.toString(),
                        ),
                    )
                }
                // Any other tombstone settles the row as removed at the server's seq.
                wire != null && wire.deleted -> settledRemoved(held.copy(seq = wire.seq))
                // Success: the published copy takes the server seq, a caption merged by revision,
                // and the presentation kind, each falling back to the held value.
                result.error == null && wire != null -> {
                    publishConfirmed(
                        held.copy(
                            owner = voiceoverPublishedOwner(owner),
                            state = "SYNCED",
                            deleted = false,
                            seq = wire.seq,
                            dirty = false,
                            failed = false,
                            caption = wire.caption ?: held.caption,
                            captionRevision = maxOf(wire.captionRevision, held.captionRevision),
                            presentationKind = wire.presentationKind ?: held.presentationKind,
                        ),
                    )
                    if (held.deleted) {
                        // Deleted locally while the create was in flight: the row stays dirty, now
                        // with a seq, so the next round sends a remote delete.
                        dao.put(held.copy(seq = maxOf(held.seq, wire.seq), retryAtMs = 0L))
                    } else {
                        dao.put(
                            held.copy(
                                state = "SYNCED",
                                seq = maxOf(held.seq, wire.seq),
                                dirty = false,
                                retryAtMs = 0L,
                                failed = false,
                            ),
                        )
                    }
                }
                // Temporary refusal: try again after RETRY_AFTER_MS.
                result.error == "unavailable" -> dao.put(held.copy(retryAtMs = now + RETRY_AFTER_MS))
                result.error == "audio_mismatch" && held.deleted ->
                    dao.delete(held.owner, held.riderId, held.sessionId, held.runId, held.id)
                // A resumed upload may have mixed old and new bytes: start over from the first part.
                result.error == "audio_mismatch" && !uploadedFromZero ->
                    dao.put(held.copy(retryAtMs = 0L, partsDone = 0))
                // Any other error on a deleted row drops it locally; on a live row it marks the
                // row failed.
                held.deleted -> dao.delete(held.owner, held.riderId, held.sessionId, held.runId, held.id)
                else -> dao.put(held.copy(dirty = false, retryAtMs = 0L, failed = true))
            }
        }
        return true
    }

    // Returns false only for a lost fence or an unanswered request; otherwise the answer is
    // recorded on the row.
    private suspend fun removeOne(asked: RunVoiceoverRow, fence: Fence): Boolean {
        if (!valid(fence) || !asked.ownedBy(fence.principal)) return false
        val reply = request(fence) {
            remote.delete(listOf(keyOf(asked)))
        } ?: return false
        // One key is sent, so exactly one answer is expected.
        val answer = reply.single()
        guarded(fence) {
            val held = reread(asked) ?: return@guarded
            val wire = answer.voiceover
            // Echo fidelity. Never let one remove erase a row the server kept.
            if (answer.key != keyOf(held) ||
                wire != null && (wire.key != keyOf(held) || !wire.deleted && !matches(held, wire))
            ) {
                // A delete answer's row is tombstoned or absent. A live same-key row is a
                // contradiction, and a contradiction marks unknown rather than deleting the user's voice.
                dao.put(
                    held.copy(
                        deleted = false,
                        failed = true,
                    ),
                )
                return@guarded
            }
            when {
                // The whole run is gone on the server, so its voiceovers are all cleared.
                answer.error == "run_gone" -> clearRun(held)
                // A tombstone arrived, so the server settled.
                wire != null && wire.deleted -> {
                    val settled = held.copy(seq = wire.seq)
                    settledRemoved(settled)
                }
                // Any other failure is retried in ten minutes.
                answer.error != "forbidden" && answer.error != "channel_archived" -> dao.put(
                    held.copy(
                        retryAtMs = wallMs() + RETRY_AFTER_MS,
                    ),
                )
                // The server refused the removal, so the row is kept locally.
                else -> dao.put(
                    held.copy(
                        // Without a local audio file the row falls back to FETCHED.
                        state = if (files.audio(held.audioStem).isFile) held.state else "FETCHED",
                        deleted = false,
                        dirty = false,
                        retryAtMs = 0L,
                    ),
                )
            }
        }
        return true
    }

    /**
     * Writes [candidate] under the published owner, unless the published row already has
     * the same or a newer sequence.
     */
    private suspend fun publishConfirmed(candidate: RunVoiceoverRow) {
        // Example: a published row at seq 7 blocks a candidate at seq 7 but not one at seq 8, so
        // replayed or older answers never roll the published copy back.
        val published = dao.row(
            voiceoverPublishedOwner(owner),
            candidate.riderId,
            candidate.sessionId,
            candidate.runId,
            candidate.id,
        )
        if (published != null && published.seq >= candidate.seq) return
        dao.put(
            candidate.copy(
                owner = voiceoverPublishedOwner(owner),
            ),
        )
    }

    /** The server settled the removal of [row]: its tombstone is published and no longer sent. */
    private suspend fun settledRemoved(row: RunVoiceoverRow) {
        // The tombstone is published unless a newer seq is already there, and the local row stays
        // deleted but no longer dirty.
        publishConfirmed(row.copy(deleted = true, dirty = false, failed = false))
        dao.put(row.copy(deleted = true, dirty = false, retryAtMs = 0L))
    }

    /** The server no longer has the run of [row]: every voiceover of that run here is cleared. */
    private suspend fun clearRun(row: RunVoiceoverRow) {
        // Covers the given row itself and every row with the same rider, session and run among
        // this owner's scope rows.
        dao.scopeRows(owner)
            .filter { it.riderId == row.riderId && it.sessionId == row.sessionId && it.runId == row.runId }
            .forEach { dao.put(it.copy(deleted = true, dirty = false, retryAtMs = 0L)) }
    }

    private suspend fun pull(fence: Fence): Pass {
        // A missing cursor or lost fence reports MORE, so the loop tries again.
        val start = guarded(fence) { dao.cursor(owner) } ?: return Pass.MORE
        if (!valid(fence)) return Pass.MORE
        var after = start.seq
        var round = 0
        val generation = start.generation
        // At most 40 pages per pass.
        while (round < MAX_PAGES) {
            if (!valid(fence)) return Pass.MORE
            // No page means no answer, which reports the pass as UNREACHABLE.
            val got: VoiceoversPage? = request(fence) { remote.pull(after) }
            if (got == null) return Pass.UNREACHABLE
            // Estimated local bytes for the page: a fixed overhead plus a share per item.
            if (got.items.isNotEmpty() && !capacity(got.items.size * ROW_BYTES + WRITE_OVERHEAD)) return Pass.UNREACHABLE
            val done = guarded(fence) {
                val current = dao.cursor(owner)
                // A cursor of another generation is returned unchanged, so nothing is written and
                // the check below reports MORE.
                if (current == null || current.generation != generation) return@guarded current
                if (!valid(fence)) return@guarded current
                for (item in got.items) {
                    val key = item.key
                    val held = dao.row(voiceoverPublishedOwner(owner), key.riderId, key.sessionId, key.runId, key.id)
                    // Items not newer than the published row are skipped, so a replay from seq 0
                    // after a reset rewrites nothing.
                    if (held != null && held.seq >= item.seq) continue
                    if (item.deleted && held != null) {
                        dao.put(held.copy(
                            deleted = true, seq = item.seq,
                            dirty = false,
                        ))
                        continue
                    }
                    if (held != null) {
                        // A caption only replaces the held one when its revision is not older.
                        val caption = if (item.captionRevision < held.captionRevision) held.caption
                        else item.caption ?: held.caption
                        val revision = maxOf(item.captionRevision, held.captionRevision)
                        // A page without a presentation kind keeps the one held.
                        val presentationKind = item.presentationKind ?: held.presentationKind
                        // Nothing visible changed, so no write.
                        if (held.seq == item.seq && held.faceJson == item.face?.json()?.toString() && held.caption == caption && held.presentationKind == presentationKind) continue
                        dao.put(held.copy(
                            deleted = item.deleted,
                            seq = item.seq,
                            faceJson = item.face?.json()?.toString(),
                            caption = caption,
                            captionRevision = revision,
                            presentationKind = presentationKind,
                        ))
                    } else {
                        // A run the album lifecycle purged or expired for this rider is not
                        // brought back.
                        if (finallyDeletedHere(item)) continue
                        // New rows start as FETCHED with no timeline and no local audio; fetch
                        // fills both in on demand.
                        dao.put(RunVoiceoverRow(
                            voiceoverPublishedOwner(owner),
                            key.riderId,
                            key.sessionId,
                            key.runId,
                            key.id,
                            item.creator,
                            item.cameraId,
                            "FETCHED",
                            null,
                            null,
                            item.durationMs,
                            item.audioBytes,
                            item.audioSha256,
                            files.stem(voiceoverPublishedOwner(owner), key),
                            null,
                            item.deleted,
                            item.seq,
                            false,
                            null,
                            0L,
                            false,
                            0,
                            wallMs(),
                            faceJson = item.face?.json()?.toString(),
                            caption = item.caption ?: "",
                            captionRevision = item.captionRevision,
                            presentationKind = item.presentationKind,
                        ))
                    }
                }
                // The cursor moves to the page's upTo in the same transaction as its rows, so a
                // rollback leaves both unchanged.
                current.copy(seq = got.upTo)
                    .also { dao.putCursor(it) }
            } ?: return Pass.MORE
            // The cursor moved to another generation meanwhile: reschedule rather than claim DONE.
            if (done.generation != generation) return Pass.MORE
            if (!valid(fence)) return Pass.MORE
            // The server has nothing more: the pass is complete.
            if (!got.more) return Pass.DONE
            after = got.upTo
            round++
        }
        // MAX_PAGES pages were read and more remain, so MORE asks the loop for another pass.
        return Pass.MORE
    }

    /**
     * True only when the album lifecycle says the run was purged or expired
     * and the rider recorded there is the one named by [item].
     */
    private suspend fun finallyDeletedHere(item: VoiceoverWire): Boolean {
        // Without a lifecycle row the run is not considered deleted.
        val row = db.albumDao().lifecycle(owner, item.key.sessionId, item.key.runId) ?: return false
        return row.state in setOf("PURGED", "EXPIRED") && row.recordedRider(owner) == item.key.riderId
    }

    // Returns the row that playback should use for the key, or null when it is hidden, deleted or
    // a draft.
    private suspend fun playbackRow(key: VoiceoverKey, fence: Fence): RunVoiceoverRow? {
        if (!valid(fence)) return null
        val rows = dao.scopeRows(owner).filter { keyOf(it) == key }
        if (!valid(fence)) return null
        // A local deletion that has not been pushed yet hides the voiceover.
        if (rows.any { it.deleted && it.dirty && it.ownedBy(fence.principal) }) return null
        // The published copy wins; otherwise this owner's row, if it is not pending or belongs to
        // the fence's principal.
        val row = rows.firstOrNull { it.owner == voiceoverPublishedOwner(owner) }
            ?: rows.firstOrNull { it.owner == owner && (!it.pending() || it.ownedBy(fence.principal)) }
        return row?.takeUnless { it.deleted || it.state == "DRAFT" }
    }

    // The fence is checked before and after the move; the identity is taken first so a later
    // restore or discard only touches that same file.
    private fun moveFile(from: File, to: File, fence: Fence): FileMove? = synchronized(fileMoves) {
        if (!current(fence)) throw ScopeChanged()
        val identity = fileIdentity(from) ?: return@synchronized null
        // Files.move without options fails when the target exists, and any failure returns null.
        val moved = runCatching { Files.move(from.toPath(), to.toPath()) }
        if (moved.isFailure) return@synchronized null
        FileMove(from, to, identity).also { move ->
            // The scope may have changed while the file was moving; undo it then.
            if (!current(fence)) {
                move.restore()
                throw ScopeChanged()
            }
        }
    }

    // Makes the audio of a voiceover available locally: fills in a missing timeline, then
    // downloads, checks and promotes the audio file.
    suspend fun fetch(key: VoiceoverKey): Boolean = fetchGate.withLock {
        val fence = capture() ?: return false
        // Awaited after capture and before any lookup.
        ready()
        var row = playbackRow(key, fence) ?: return false
        if (row.timeline == null) {
            if (!valid(fence)) return false
            val fetched = request(fence) { remote.one(key) } as? VoiceoverFetch.Found ?: return false
            // A tombstone or an answer that doesn't match the local row is not trusted.
            if (fetched.wire.deleted || !matches(row, fetched.wire)) return false
            val timeline = fetched.wire.timeline ?: return false
            if (VoiceoverTimeline.decode(timeline) == null) return false
            row = guarded(fence) {
                val locked = reread(row) ?: return@guarded null
                // Checked again inside the transaction, since the row may have changed during the
                // request.
                if (locked.deleted || !matches(locked, fetched.wire)) return@guarded null
                locked.copy(timeline = timeline).also { dao.put(it) }
            } ?: return false
        }

        val audio = files.audio(row.audioStem)
        // Already cached: only the fence decides the result.
        if (audio.isFile) return valid(fence)
        // Room is made first, then capacity is asked for the audio plus headroom.
        if (!evictFor(row.audioBytes, key, fence)) return false
        if (!capacity(row.audioBytes + CACHE_HEADROOM_BYTES)) return false
        if (!valid(fence)) return false
        // A random suffix gives each download its own temporary file next to the stem's part path.
        val part = File("${files.part(row.audioStem).path}.${UUID.randomUUID()}").apply {
            parentFile?.mkdirs()
        }
        var move: FileMove? = null
        var completed = false
        try {
            // The download counts only when the call reports true and the file has the expected
            // size and SHA-256.
            val downloaded = request(fence) { remote.audio(key, part, row.audioBytes) } == true &&
                part.length() == row.audioBytes &&
                sha(part) == row.audioSha256
            if (!downloaded) return false
            completed = guarded(fence) {
                val now = reread(row) ?: return@guarded false
                // If the stem, size or hash changed, or the row was deleted, the downloaded file
                // is not promoted.
                if (now.deleted || now.audioStem != row.audioStem || now.audioBytes != row.audioBytes ||
                    now.audioSha256 != row.audioSha256
                ) {
                    return@guarded false
                }
                if (!valid(fence)) throw ScopeChanged()
                // The move happens inside the transaction; if the transaction rolls back,
                // completed stays false and the finally block moves the file back.
                move = moveFile(part, audio, fence) ?: return@guarded false
                dao.put(now.copy(playedAtMs = wallMs()))
                true
            } == true
        } finally {
            if (!completed) move?.restore()
            // After a promotion the temporary path no longer exists, so this only removes
            // leftovers.
            part.delete()
        }
        // Undo the promotion when the fence was lost in the meantime.
        if (!valid(fence)) {
            move?.restore()
            part.delete()
            return false
        }
        // True only when the file was promoted, the row stamped, and the fence held throughout.
        completed
    }

    /**
     * Downloads the face of [key] into a part file under the fetch gate, verifies its size and
     * hash, and promotes it into place; returns whether the face is present for the current fence.
     */
    suspend fun fetchFace(key: VoiceoverKey): Boolean = fetchGate.withLock {
        val fence = capture() ?: return@withLock false
        ready()
        val row = playbackRow(key, fence) ?: return@withLock false
        val face = row.face() ?: return@withLock false
        // Omitted faces are never downloaded, and face downloads happen only in the foreground.
        if (row.faceOmitted || !foreground()) return@withLock false
        val target = files.face(row.audioStem)
        // Already cached: only the fence decides the result.
        if (target.isFile) return@withLock valid(fence)
        if (!evictFor(face.bytes, key, fence)) return@withLock false
        // Room for the face plus a small reserve.
        if (!capacity(face.bytes + CACHE_HEADROOM_BYTES)) return@withLock false
        if (!valid(fence)) return@withLock false
        val temporary = File("${files.facePart(row.audioStem).path}.${UUID.randomUUID()}")
        temporary.parentFile?.mkdirs()
        var promoted: FileMove? = null
        var saved = false
        try {
            // Foreground is checked again after the download, since it may have ended meanwhile.
            val fetched = request(fence) { remote.face(key, temporary, face) } == true &&
                foreground() &&
                temporary.length() == face.bytes &&
                sha(temporary) == face.sha256
            if (!fetched) return@withLock false
            saved = guarded(fence) {
                val current = reread(row) ?: return@guarded false
                // The row must still have the same stem and face descriptor, so a face from
                // another revision is not promoted.
                if (!current.deleted && !current.faceOmitted &&
                    current.audioStem == row.audioStem && current.face() == face
                ) {
                    if (!valid(fence)) throw ScopeChanged()
                    val move = moveFile(temporary, target, fence) ?: return@guarded false
                    promoted = move
                    // Stamp the row with the current wall time.
                    dao.put(current.copy(faceFetchedAtMs = wallMs()))
                    true
                } else {
                    false
                }
            } == true
        } finally {
            if (!saved) promoted?.restore()
            // After a promotion the temporary path no longer exists, so this only removes
            // leftovers.
            temporary.delete()
        }
        if (!valid(fence)) {
            promoted?.restore()
            temporary.delete()
            return@withLock false
        }
        // True only when the face was promoted and the fence still holds.
        saved
    }

    // Moves fetched, unreferenced voiceover files aside until `bytes` more fit within 1 GiB.
    // The staged moves are discarded once everything is done and the fence is still current;
    // otherwise they are restored in reverse order.
    private suspend fun evictFor(bytes: Long, keep: VoiceoverKey, fence: Fence): Boolean {
        val moves = mutableListOf<FileMove>()
        var committed = false
        val result: Boolean
        try {
            committed =
                guarded(fence) {
                    val rows = dao.scopeRows(owner)
                    // A stem used by any pending or non-FETCHED row is pinned, even if another row
                    // sharing it is FETCHED.
                    val pinned = rows.filter { it.pending() || it.state != "FETCHED" }.map { it.audioStem }.toSet()
                    val unpinned =
                        rows.filter { it.state == "FETCHED" && !it.pending() && it.audioStem !in pinned }
                            .distinctBy { it.audioStem }.sortedBy { it.audioStem }
                    // The running total counts audio and face file sizes of every unpinned stem;
                    // missing files count as 0.
                    var total = unpinned.sumOf { files.audio(it.audioStem).length() + files.face(it.audioStem).length() }
                    for (row in unpinned) {
                        // Checked before each row. Example: 10 MiB needed with 1 GiB cached keeps
                        // evicting until the sum fits; after the last row it returns true even if
                        // it still does not fit.
                        if (bytes + total <= FETCHED_CAP_BYTES) return@guarded true
                        // The file being fetched is never evicted to make room for itself.
                        if (keyOf(row) == keep) continue
                        for (file in listOf(files.audio(row.audioStem), files.face(row.audioStem))) {
                            if (!file.isFile) continue
                            if (!valid(fence)) throw ScopeChanged()
                            val size = file.length()
                            // Files are moved aside under a random name, not deleted, so the
                            // eviction can be undone.
                            val move =
                                moveFile(file, File("${file.path}.evict.${UUID.randomUUID()}"), fence)
                                    ?: return@guarded false
                            moves += move
                            total -= size
                        }
                    }
                    true
                } == true
            // A fence lost after commit turns the staged moves into ones to restore.
            if (committed && !valid(fence)) committed = false
            if (committed) {
                for (move in moves) {
                    if (!current(fence)) {
                        committed = false
                        break
                    }
                    // Deleting the set-aside copies makes the eviction final; a fence lost partway
                    // stops this and the rest is restored below.
                    move.discard()
                }
            }
            result = committed && current(fence)
        } catch (error: Throwable) {
            if (!committed || !current(fence)) {
                // On a failure the moves are undone in reverse order, unless they were already
                // committed under a current fence.
                for (move in moves.asReversed()) move.restore()
            }
            throw error
        }
        if (!committed || !current(fence)) {
            for (move in moves.asReversed()) move.restore()
        }
        // True only when the moves committed and the fence still holds.
        return result
    }

    // Streams the file through SHA-256 in 64 KiB reads and returns the hex digest, for comparison
    // with stored hashes.
    private fun sha(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /** Reads chunk [idx] of [file], or null if its length is no longer [total] or reading fails. */
    private fun readPart(file: File, idx: Int, total: Long, chunkBytes: Int = CHUNK_BYTES): ByteArray? = runCatching {
        // Example: total 600000, chunk 262144, idx 2 starts at 524288 and reads 75712 bytes. A
        // length other than total returns null, and so does any read error.
        if (file.length() != total) null else RandomAccessFile(file, "r").use { raf ->
            val start = idx.toLong() * chunkBytes
            ByteArray(min(chunkBytes.toLong(), total - start).toInt()).also {
                raf.seek(start); raf.readFully(it)
            }
        }
    }.getOrNull()

    // What a pass or fetch holds on to: every write checks that principal, read generation and
    // cursor generation all still match.
    internal data class Fence(val principal: SpeechPrincipal, val generation: Long, val readGeneration: Long)

    /**
     * A file moved from [from] to [to]. [restore] and [discard] act on [to] only while it still
     * carries [identity], and both run under [fileMoves].
     */
    private class FileMove(val from: File, val to: File, val identity: Any) {
        fun restore() {
            synchronized(fileMoves) {
                runCatching {
                    // Skipped when the file at to is no longer the one moved; errors, including an
                    // occupied source path, are swallowed.
                    if (fileIdentity(to) != identity) return
                    Files.move(to.toPath(), from.toPath())
                }
            }
        }

        fun discard() {
            synchronized(fileMoves) {
                if (fileIdentity(to) != identity) return
                // Only the file still carrying the moved identity is deleted.
                to.delete()
            }
        }
    }
}
