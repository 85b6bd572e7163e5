/*
 * Drives each recording's output job through a stored stage chain, from PREPARING through
 * ENCODING, PACKAGING, REGISTERING, ENROLLING, UPLOADING and PUBLISHING to DONE, with one stage
 * run per visit. Callers enter through step, retry, foregroundStep or headlessStep. Each of these
 * takes a per-database mutex without waiting and first passes the row through admit, which
 * rechecks the row's identity and stored JSON against its retained source. Every row write goes
 * through changeRow, a compare-and-set inside a transaction, so a stale reader never overwrites
 * newer state. Remote refusals and failures pause a job, unknown answers leave it for a later
 * pass, and a changed source invalidates it.
 */
package video.pose.app.album.recording

import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.imports.ImportPackagingException
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineName
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import video.pose.app.album.imports.ImportPackagingPaused
import video.pose.app.album.imports.ImportTranscoder
import androidx.room.withTransaction
import video.pose.app.media.OwnedMediaPath
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * The owner string serves as the engine's identity and must also equal the camera id of every row
 * and source it handles. blocked is polled often, and whenever it is true, work stops without a
 * pause being written.
 */
class RecordingSafeOutputEngine internal constructor(
    internal val owner: String,
    internal val db: PoseV2Database,
    internal val dao: RecordingSafeOutputDao,
    internal val sources: RecordingOutputSources,
    private val remote: RecordingSafeOutputsRemote,
    private val index: RoomMediaIndex,
    private val mediaRoot: File,
    private val scratchRoot: File,
    private val scope: CoroutineScope,
    internal val blocked: () -> Boolean,
    private val kickUploader: () -> Unit,
    private val producer: Producer,
    internal val now: () -> Long = { System.currentTimeMillis() },
) {
    // Supplies the two costly stages: encode writes the encoded file into a directory this engine
    // chooses, and pack turns that file into a frozen inventory and its proof.
    interface Producer {
        /**
         * advance requires the returned file to be exactly encoded.mp4 inside the given directory
         * and to exist.
         */
        suspend fun encode(source: RecordingOutputSource, directory: File): Encoding

        /**
         * advance turns any exception from pack into a pause with safe_stage_failed, unless it is
         * one of the transient kinds listed in advance's catch.
         */
        @Throws(NoSuchAlgorithmException::class, ImportPackagingException::class)

        suspend fun pack(source: RecordingOutputSource, encoding: Encoding): Pair<RecordingOutputInventory, RecordingProducerProof>
    }

    // One mutex per database, shared by all engines on it.
    internal val pass = synchronized(passes) { passes[db] ?: Mutex().also { passes[db] = it } }

    // True from the moment publishOwed launches a pass until that coroutine completes, so at most
    // one headless pass is queued at a time.
    private val scheduled = AtomicBoolean(false)

    // Paging cursor shared by foregroundStep and headlessStep: the output id of the last row
    // visited. It is held in memory only, so a new engine starts again from the first job.
    private var afterJob = ""

    /** Schedules one headless pass unless one is already scheduled; failures other than cancellation are swallowed. */
    fun publishOwed() { if (scheduled.compareAndSet(false, true)) scope.launch(Dispatchers.IO) { try { headlessStep() } catch (e: CancellationException) { throw e } catch (e: Exception) { } }.invokeOnCompletion { scheduled.set(false) } }

    /** Steps one job if it is still at the expected attempt and no other pass holds the lock. */
    suspend fun step(outputId: String, expectedAttempt: Long): Boolean = withContext(Dispatchers.IO) {
        // Returns false without waiting when capture is blocked or another pass holds the lock;
        // the caller can try again later.
        if (blocked()) return@withContext false; if (!pass.tryLock()) return@withContext false
        // admit runs before the status check, so a row that fails its identity check is paused
        // even when step would not advance it.
        try { val row = dao.job(owner, outputId) ?: return@withContext false; if (row.attempt != expectedAttempt) return@withContext false; val source = admit(row) ?: return@withContext false; if (row.status == "ACTIVE" && row.stage != "DONE") advance(row, source, true) else false
        } finally { pass.unlock() }
    }

    /** Scans one bounded page of recordings after the given cursor and returns the new cursor. */
    suspend fun scanSettled(afterSession: String, afterRun: String, limit: Int = 16): Pair<String, String> = withContext(Dispatchers.IO) {
        // A zero or negative limit is raised to 1 so each call still advances; an empty page returns the cursor passed in.
        scanSettled(limit.coerceIn(1, 16), afterSession, afterRun) ?: (afterSession to afterRun)
    }

    // Holds state that is shared across all engines of the process.
    companion object {
        /**
         * Weak keys let a closed database and its mutex be garbage-collected; access is
         * synchronized because engines may be built on different threads.
         */
        private val passes = WeakHashMap<PoseV2Database, Mutex>()

        /** Negative id derived from the first 15 hex digits of the source digest. */
        internal fun derivedExecution(source: RecordingOutputSource): Long =
            -(source.digest().take(15).toLong(16) + 1L)
    }

    /**
     * Takes the next batch of unfinished output jobs after [afterJob], admits them and
     * advances the ready ones. Skipped when blocked or when another pass holds the lock.
     */
    suspend fun foregroundStep(): Boolean = withContext(Dispatchers.IO) {
        // Callers see false when skipped this way, the same result as when no job changed.
        if (blocked() || !pass.tryLock()) return@withContext false
        try {
            // Wrap around to the start once the cursor has passed the last job.
            val active = dao.unfinished(owner, afterJob, 8).ifEmpty {
                afterJob = ""
                dao.unfinished(owner, afterJob, 8)
            }
            for (row in active) {
                // The cursor advances before admission, so a row that admit rejects is not
                // revisited first on the next call.
                afterJob = row.outputId
                val source = admit(row) ?: continue
                if (row.status != "ACTIVE" || row.stage == "DONE") continue
                val done = advance(row, source, true)
                // Stops after the first job that changed state, or after any attempt at an
                // expensive stage, even a failed one. This limits each foreground call to at most
                // one encode or pack. The check reads the stage from before advance.
                if (done || row.stage in setOf("ENCODING", "PACKAGING")) return@withContext done
            }
            false
        } finally {
            pass.unlock()
        }
    }

    // Re-activates a paused job whose attempt still matches, holding the engine's lock;
    // a failing source check or update pauses the job again.
    suspend fun retry(outputId: String, expectedAttempt: Long): Boolean = withContext(Dispatchers.IO) {
        // Checked before the lock so a blocked engine never competes for it.
        if (blocked()) return@withContext false
        if (!pass.tryLock()) return@withContext false
        try {
            val row = dao.job(owner, outputId) ?: return@withContext false
            if (row.attempt != expectedAttempt) return@withContext false
            val source = admit(row) ?: return@withContext false
            // Only a paused, unfinished job can be retried; for any other row the try block below
            // is skipped by short-circuit.
            val paused = row.status == "PAUSED" && row.stage != "DONE"
            paused && try {
                // A source that is no longer current is left paused rather than re-activated.
                if (!sources.isCurrent(source)) false
                else change(row) { it.copy(status = "ACTIVE", failure = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The pause compares against the row read above; if that row was already changed,
                // the pause writes nothing.
                pause(row, "safe_stage_failed")
                false
            }
        } finally {
            pass.unlock()
        }
    }

    // Runs one pass over up to 8 unfinished jobs after [afterJob], wrapping around when none are left.
    // Returns true when a pass is already running or more work remains.
    suspend fun headlessStep(): Boolean = withContext(Dispatchers.IO) {
        // Returns true here so publishOwed's callers treat the skipped pass as work still owed.
        if (!pass.tryLock()) return@withContext true
        try {
            var rows = dao.unfinished(owner, afterJob, 8)
            // Wraps only when the cursor was set, so an empty table costs a single query.
            if (rows.isEmpty() && afterJob.isNotEmpty()) {
                afterJob = ""
                rows = dao.unfinished(owner, "", 8)
            }
            for (row in rows) {
                afterJob = row.outputId
                // Checked per row so a pass that is already running stops as soon as capture
                // becomes busy.
                if (blocked()) break
                val source = admit(row) ?: continue
                if (row.status != "ACTIVE") continue
                // With expensive false, ENCODING and PACKAGING rows are left untouched; only cheap
                // stages advance headlessly.
                advance(row, source, expensive = false)
            }
            // Work remains if at least one unfinished job lies after this batch, or if any batch
            // row is still active in a cheap stage. Elvis binds tighter than ||, so the second
            // test runs whenever the first is false or has no row.
            rows.lastOrNull()?.let { row ->
                dao.unfinished(owner, row.outputId, 1).isNotEmpty()
            } ?: false || rows.any { candidate ->
                val currentJob = dao.job(owner, candidate.outputId)
                // Rereads each job because advance may have moved it on; jobs that wait for the
                // expensive stages or are done do not count.
                currentJob != null && currentJob.status == "ACTIVE" && (currentJob.stage !in setOf("ENCODING", "PACKAGING", "DONE"))
            }
        } finally {
            pass.unlock()
        }
    }

    // Returns the retained source when the job still matches this engine's identity;
    // otherwise the job is paused for attention and null is returned.
    private suspend fun admit(row: RecordingSafeOutputJobRow): RecordingOutputSource? {
        // The retained source JSON is classified before anything else; only a Current result
        // carries a usable source.
        val classified = RecordingOutputWire.readRetainedSource(row.sourceJson)
        val reason = when (classified) {
            is RecordingSourceRecovery.Unsupported -> "safe_producer_unsupported"
            RecordingSourceRecovery.Malformed -> "safe_source_malformed"
            is RecordingSourceRecovery.Current -> null
        }
        // Unsupported and Malformed sources pause the job for attention and are never advanced.
        if (reason != null) {
            attention(row, reason)
            return null
        }
        // The cast cannot fail, because reason is null only for Current.
        val source = (classified as RecordingSourceRecovery.Current).source
        return try {
            // The row's owner, its cameraId and the source key's cameraId must all equal this
            // engine's owner.
            require(row.owner == owner && row.cameraId == owner && source.key.cameraId == owner)
            require(
                row.riderId == source.key.riderId &&
                    row.sessionId == source.key.sessionId &&
                    row.runId == source.key.runId
            )
            // Digest, output id and stream id are recomputed from the source, so a row edited to
            // point at another recording fails here.
            require(
                row.sourceDigest == source.digest() &&
                    row.outputId == RecordingOutputWire.outputId(source) &&
                    row.streamId == RecordingOutputWire.streamId(source)
            )
            // A permit is checked whenever one is stored, and is required once the stage is past
            // PREPARING, because checkNotNull throws on a missing permit.
            if (row.permitJson != null || row.stage != "PREPARING") {
                permit(row, source)
            }
            // A PACKAGING row must carry valid encoding evidence and no inventory yet.
            if (row.stage == "PACKAGING") {
                encodingEvidence(row)
            }
            // Before the frozen stages, and with no inventory stored, a proof may exist only as
            // PACKAGING evidence. A later stage, or any stored inventory, triggers the full frozen
            // check.
            if (row.stage !in setOf("REGISTERING", "ENROLLING", "UPLOADING", "PUBLISHING", "DONE") &&
                row.inventoryJson == null
            ) {
                require(row.proofJson == null || row.stage == "PACKAGING")
            } else {
                requireFrozen(row, source)
            }
            // A stored publication must still match the row's own digests and recomputed version.
            if (row.publicationJson != null) {
                publication(row, RecordingOutputWire.strictObject(row.publicationJson))
            }
            // DONE is only valid with a stored publication.
            require(row.stage != "DONE" || row.publicationJson != null)
            source
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Any failed require, decode error or missing JSON ends here and pauses the job once
            // with safe_identity_mismatch.
            attention(row, "safe_identity_mismatch")
            null
        }
    }

    // Pauses the job unless it is already paused for the same reason.
    private suspend fun attention(row: RecordingSafeOutputJobRow, reason: String) {
        // Skipping a repeat pause avoids rewriting the row, and so avoids bumping changedAtMs, on
        // every pass over a stuck job.
        if (row.status == "PAUSED" && row.failure == reason) {
            return
        }
        pause(row, reason)
    }

    // Validates the interim proof that ENCODING stores and PACKAGING reads back.
    private fun encodingEvidence(row: RecordingSafeOutputJobRow): JsonObject {
        val evidence = RecordingOutputWire.strictObject(checkNotNull(row.proofJson))
        // The key set must match exactly, so extra or missing keys are rejected.
        require(evidence.keys == setOf("videoEncoders", "audioEncoders", "encodedSha256"))
        val videoEncoders = evidence.getValue("videoEncoders").jsonPrimitive
        // Counts must be JSON numbers, not quoted strings, and the video count must lie in 1..32.
        require(!videoEncoders.isString && videoEncoders.int in 1..32)
        val audioEncoders = evidence.getValue("audioEncoders").jsonPrimitive
        // The evidence accepts only zero audio encoders.
        require(!audioEncoders.isString && audioEncoders.int == 0)
        val encodedSha256 = evidence.getValue("encodedSha256").jsonPrimitive
        require(encodedSha256.isString && RecordingOutputWire.hash(encodedSha256.content))
        // Evidence is only valid while the inventory is not yet frozen.
        require(row.inventoryJson == null)
        return evidence
    }

    // Checks a publication object against the row: exact keys and the row's own output id, source
    // digest and inventory digest.
    private fun publication(row: RecordingSafeOutputJobRow, p: JsonObject) {
        require(p.keys == setOf("outputId", "sourceDigest", "inventoryDigest", "version"))
        require(
            p["outputId"] == JsonPrimitive(row.outputId) &&
                p["sourceDigest"] == JsonPrimitive(row.sourceDigest) &&
                p["inventoryDigest"] == JsonPrimitive(inventory(row).digest())
        )
        // The version is recomputed locally as the digest of the policy name, source digest,
        // inventory digest and stored proof, so it must agree with what this row would produce.
        val version = RecordingOutputWire.digest(
            buildJsonObject {
                put("policy", "ordinary-video-timeline-basis-v2")
                put("sourceDigest", row.sourceDigest)
                put("inventoryDigest", inventory(row).digest())
                put("proof", RecordingOutputWire.strictObject(checkNotNull(row.proofJson)))
            }
        )
        // Comparison is by JSON primitive, so a numeric version would not equal the string digest.
        require(p["version"] == JsonPrimitive(version))
    }

    // Runs the job's current stage once.
    private suspend fun advance(row: RecordingSafeOutputJobRow, source: RecordingOutputSource, expensive: Boolean): Boolean {
        // Returns false whenever no stage change was recorded; true means the row advanced, paused
        // or was invalidated.
        if (blocked()) return false
        // current is replaced after the ENCODING claim so that the catch block pauses the claimed
        // row, not the stale one.
        var current = row
        return try {
            // A source that changed under the job invalidates it for good instead of pausing it.
            if (!sources.isCurrent(source)) {
                change(current) { it.copy(status = "INVALIDATED", failure = "source_changed") }
                return false
            }
            // Another writer changed the row since it was read, so this pass leaves it alone.
            if (dao.job(owner, current.outputId) != current) return false
            when (current.stage) {
                "PREPARING" -> when (val answer = remote.prepare(current.outputId, source)) {
                    is RecordingOutputAnswer.Ok -> {
                        // A permit that does not match this output and source throws, and the job
                        // pauses with safe_stage_failed.
                        require(answer.value.matches(current.outputId, source))
                        change(current) {
                            it.copy(
                                stage = "ENCODING",
                                permitJson = RecordingOutputWire.json.encodeToString(RecordingSourcePermit.serializer(), answer.value)
                            )
                        }
                    }
                    is RecordingOutputAnswer.Refused -> pause(current, answer.reason)
                    // An unknown answer writes nothing, so the same stage is retried on a later
                    // pass.
                    RecordingOutputAnswer.Unknown -> false
                }
                "ENCODING" -> if (expensive) {
                    // Each encode claims a new attempt first. Example: a row at attempt 3 becomes
                    // attempt 4 and encodes into <outputId>/4. addExact throws on overflow, which
                    // leads to a pause.
                    val claimed = changeRow(current) { it.copy(attempt = Math.addExact(it.attempt, 1)) } ?: return false
                    current = claimed
                    val output = workDirectory(claimed)
                    val encoding = producer.encode(source, output)
                    // The producer must have written encoded.mp4 into the directory it was given.
                    require(encoding.file == File(output, "encoded.mp4") && encoding.file.isFile)
                    require(
                        encoding.videoEncoders > 0 &&
                            (if (source.audioPolicy == "include") encoding.audioEncoders > 0 else encoding.audioEncoders == 0)
                    )
                    // Rechecked after the long encode: a changed source or a busy capture discards
                    // the result without writing a stage change.
                    if (!sources.isCurrent(source)) return false
                    if (blocked()) return false
                    val evidence = buildJsonObject {
                        put("videoEncoders", encoding.videoEncoders)
                        put("audioEncoders", encoding.audioEncoders)
                        // The hash lets PACKAGING detect a file that was replaced or altered
                        // between passes.
                        put("encodedSha256", fileDigest(encoding.file))
                    }.toString()
                    change(claimed) { it.copy(stage = "PACKAGING", proofJson = evidence) }
                } else false
                "PACKAGING" -> if (expensive) {
                    // Throws if the stored evidence is malformed.
                    val evidence = encodingEvidence(current)
                    val file = File(workDirectory(current), "encoded.mp4")
                    // A missing file, for example after scratch space was cleared, sends the job
                    // back to ENCODING with the evidence dropped.
                    if (!file.isFile) {
                        return change(current) { it.copy(stage = "ENCODING", proofJson = null, failure = null) }
                    }
                    // The message becomes the exception text, but the catch below still pauses
                    // with safe_stage_failed.
                    require(fileDigest(file) == evidence.getValue("encodedSha256").jsonPrimitive.content) { "safe_encoded_changed" }
                    val encoding = Encoding(
                        file,
                        evidence.getValue("videoEncoders").jsonPrimitive.int,
                        evidence.getValue("audioEncoders").jsonPrimitive.int
                    )
                    // Guards against packing twice and against a row or source that changed since
                    // admission.
                    require(current.inventoryJson == null) { "safe_inventory_already_frozen" }
                    require(
                        dao.job(owner, current.outputId) == current &&
                            current.sourceJson == source.encode() &&
                            current.sourceDigest == source.digest()
                    ) { "safe_pack_generation_changed" }
                    // The stream must not already be in the media index before packing.
                    require(!index.indexed(current.streamId)) { "safe_pack_already_enrolled" }
                    // The derived execution id may already map only to this job's own stream.
                    val execution = db.mediaIndexDao().streamOfExecution(owner, derivedExecution(source))
                    require(execution == null || execution.streamId == current.streamId) { "safe_execution_collision" }
                    val (inventory, proof) = producer.pack(source, encoding)
                    // The proof must bind to this source and to the exact inventory it describes.
                    require(proof.sourceDigest == current.sourceDigest && proof.audit.inventoryDigest == inventory.digest())
                    if (!sources.isCurrent(source)) return false
                    if (blocked()) return false
                    // Freezing inventory and proof together makes the later stages read only these
                    // stored values.
                    change(current) {
                        it.copy(
                            stage = "REGISTERING",
                            inventoryJson = RecordingOutputWire.json.encodeToString(RecordingOutputInventory.serializer(), inventory),
                            proofJson = RecordingOutputWire.json.encodeToString(RecordingProducerProof.serializer(), proof)
                        )
                    }
                } else false
                "REGISTERING" -> when (
                    val answer = remote.register(
                        current.outputId,
                        source,
                        permit(current, source),
                        inventory(current),
                        proof(current)
                    )
                ) {
                    is RecordingOutputAnswer.Ok -> change(current) { it.copy(stage = "ENROLLING") }
                    is RecordingOutputAnswer.Refused -> pause(current, answer.reason)
                    // Unknown leaves the job in REGISTERING for another attempt.
                    RecordingOutputAnswer.Unknown -> false
                }
                "ENROLLING" -> {
                    // The packed form of the frozen inventory supplies the stream, tracks, assets
                    // and sealed time.
                    val packed = inventory(current).packed()
                    // The last argument holds only while the row is unchanged, the source is
                    // current and capture is not blocked; a false result leaves the stage as is.
                    if (!index.enrollWhole(
                            packed.stream,
                            packed.tracks,
                            packed.assets,
                            packed.sealedElapsedMs,
                            blocked,
                            {
                                // Evaluated on the enrolling side, it reads the database on each
                                // check.
                                dao.job(owner, current.outputId) == current && sources.isCurrent(source) && !blocked()
                            }
                        )
                    ) return false
                    // The uploader is kicked only after UPLOADING was stored, so the uploads it
                    // starts are backed by a recorded stage.
                    val uploading = change(current) { it.copy(stage = "UPLOADING") }
                    if (uploading) kickUploader()
                    uploading
                }
                "UPLOADING" -> {
                    // Every sealed asset needs a VERIFIED upload intent with a receipt. all stops
                    // at the first asset that lacks one, and a busy capture returns from advance
                    // mid-scan.
                    val complete = inventory(current).data.sealedAssets().all { asset ->
                        if (blocked()) return false
                        // A missing intent counts as incomplete.
                        val intent = db.mediaIndexDao().originalUploadIntent(asset.assetId)
                        intent?.state == "VERIFIED" && intent.receiptId != null
                    }
                    // An incomplete scan kicks the uploader and waits for a later pass.
                    if (complete) change(current) { it.copy(stage = "PUBLISHING") }
                    else {
                        kickUploader()
                        false
                    }
                }
                "PUBLISHING" -> when (
                    val answer = remote.publish(current.outputId, current.sourceDigest, inventory(current).digest())
                ) {
                    is RecordingOutputAnswer.Ok -> {
                        // The answer is validated before it is stored, so a mismatching
                        // publication throws and pauses the job.
                        val published = answer.value
                        publication(current, published)
                        // The source is checked again after the remote publish, so a source that
                        // changed meanwhile is invalidated instead of being marked DONE.
                        if (!sources.isCurrent(source)) {
                            change(current) { it.copy(status = "INVALIDATED", failure = "source_changed") }
                        } else {
                            change(current) { it.copy(stage = "DONE", publicationJson = published.toString()) }
                        }
                    }
                    is RecordingOutputAnswer.Refused -> pause(current, answer.reason)
                    // Unknown keeps the job in PUBLISHING.
                    RecordingOutputAnswer.Unknown -> false
                }
                "DONE" -> false
                else -> pause(current, "unsupported_stage")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // These conditions are treated as transient and return false without pausing: a
            // blocked capture, a paused transcoder or packager, an unavailable source lease, or
            // the capture_busy error raised by fileDigest.
            if (blocked() || e is ImportTranscoder.Paused || e is ImportPackagingPaused || e is RecordingSourceLeaseUnavailable || e.message == "capture_busy") false
            else {
                // Only active rows are paused; a row whose status already changed keeps it.
                if (current.status == "ACTIVE") pause(current, "safe_stage_failed")
                false
            }
        }
    }

    // Result of Producer.encode: the encoded file and how many video and audio encoders produced
    // it.
    data class Encoding(val file: File, val videoEncoders: Int, val audioEncoders: Int)

    // Builds scratchRoot/<outputId>/<attempt> after checking that the output id is review-
    // followed by 48 lowercase hex digits and that the attempt is not negative. The owned root is
    // created before the directory and checked again afterwards.
    private fun workDirectory(row: RecordingSafeOutputJobRow): File { require(Regex("review-[0-9a-f]{48}").matches(row.outputId) && row.attempt >= 0); OwnedMediaPath.createRoot(scratchRoot); val file = OwnedMediaPath.resolve(scratchRoot, "${row.outputId}/${row.attempt}"); Files.createDirectories(file.toPath()); OwnedMediaPath.requireRoot(file); return file }

    // Returns the SHA-256 of the file as 64 lowercase hex characters, reading it in 64 KiB chunks
    // without following symbolic links. The file must be non-empty and shorter than the fixed
    // bound. Between chunks a blocked capture throws capture_busy, which advance treats as
    // transient.
    private fun fileDigest(file: File): String { require(file.isFile && file.length() in 1 until 943_718_401L); val digest = MessageDigest.getInstance("SHA-256"); FileChannel.open(file.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel -> val stream = Channels.newInputStream(channel); val bytes = ByteArray(64 * 1024); while (true) { if (blocked()) error("capture_busy"); val read = stream.read(bytes); if (read < 0) break; digest.update(bytes, 0, read) } }; return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } }

    /** Re-checks the stored permit, inventory and proof against the row and its source. */
    private fun requireFrozen(row: RecordingSafeOutputJobRow, source: RecordingOutputSource) {
        // The permit is rechecked first; any mismatch throws and admit pauses the job.
        permit(row, source)
        val inventory = inventory(row); val proof = proof(row)
        // The inventory must name bootId derived, this row's stream, the owner camera, the
        // execution id derived from the source and the source's duration, with audio disabled.
        require(inventory.bootId == "derived" && inventory.data.streamId == row.streamId && inventory.data.cameraId == owner && inventory.data.executionId == Companion.derivedExecution(source) && inventory.data.durationUs == source.durationUs() && !inventory.data.audioEnabled)
        // The inventory must hold exactly one track, with id 1, and between 2 and MAX_ASSETS
        // sealed assets with distinct ids.
        require(inventory.data.tracks.map { it.trackId } == listOf(1)); val assets = inventory.data.sealedAssets(); require(assets.size in 2..RecordingOutputWire.MAX_ASSETS && assets.map { it.assetId }.distinct().size == assets.size)
        // The proof must come from the source's producer version and this source digest, with
        // 1..32 video encoders and no audio encoders.
        require(proof.producerVersion == source.producerVersion && proof.sourceDigest == row.sourceDigest && proof.videoEncoders in 1..32 && proof.audioEncoders == 0)
        // The audit must cover the inventory digest, a valid sample hash, a positive video sample
        // count, a video end equal to the source duration and no audio. The source's audio policy
        // must be withhold.
        require(proof.audit.inventoryDigest == inventory.digest() && RecordingOutputWire.hash(proof.audit.sampleDigest) && RecordingOutputWire.positive(proof.audit.videoSamples) != null && proof.audit.videoEndUs == source.durationUs().toString() && proof.audit.audioSamples == "0" && proof.audit.audioEndUs == null && source.audioPolicy == "withhold")
    }

    // Strict parsing happens before decoding, and a missing inventory throws.
    private fun inventory(row: RecordingSafeOutputJobRow): RecordingOutputInventory = RecordingOutputWire.json.decodeFromJsonElement(RecordingOutputInventory.serializer(), RecordingOutputWire.strictObject(checkNotNull(row.inventoryJson)))

    // Both stored permits and proofs must state this exact producer version as a JSON string.
    private fun currentArtifact(encoded: String): JsonObject = RecordingOutputWire.strictObject(encoded).also { require((it["producerVersion"] as? JsonPrimitive)?.takeIf { value -> value.isString }?.content == "android-media3-recording-v2") }

    // Encoder counts must be present as JSON numbers; a missing key or a quoted count fails before
    // decoding.
    private fun proof(row: RecordingSafeOutputJobRow): RecordingProducerProof = currentArtifact(checkNotNull(row.proofJson)).also { require(listOf("videoEncoders", "audioEncoders").all { key -> it[key]?.jsonPrimitive?.isString == false }) }.let { RecordingOutputWire.json.decodeFromJsonElement(RecordingProducerProof.serializer(), it) }

    // Decodes the stored permit and requires it to match this output id and source.
    private fun permit(row: RecordingSafeOutputJobRow, source: RecordingOutputSource): RecordingSourcePermit { val permit = RecordingOutputWire.json.decodeFromJsonElement(RecordingSourcePermit.serializer(), currentArtifact(checkNotNull(row.permitJson))); require(permit.matches(row.outputId, source)); return permit }

    // The reason is cut to 64 characters before it is stored; like any change, the pause applies
    // only if the row is still as read.
    private suspend fun pause(row: RecordingSafeOutputJobRow, reason: String): Boolean = change(row) { it.copy(status = "PAUSED", failure = reason.take(64)) }

    // True only when the row was still unchanged and the update landed.
    private suspend fun change(row: RecordingSafeOutputJobRow, mutation: (RecordingSafeOutputJobRow) -> RecordingSafeOutputJobRow): Boolean = changeRow(row, mutation) != null

    // Compare-and-set in one transaction: the mutation applies only if the stored row still equals
    // the caller's copy. Example: two passes read the same row; the first write changes
    // changedAtMs, so the second finds a different row and gets null.
    private suspend fun changeRow(row: RecordingSafeOutputJobRow, mutation: (RecordingSafeOutputJobRow) -> RecordingSafeOutputJobRow): RecordingSafeOutputJobRow? = db.withTransaction {
        val current = dao.job(owner, row.outputId)
        if (current != row) return@withTransaction null
        val next = mutation(row).copy(changedAtMs = now())
        // Mutations may never change the source, digest, output id or owner of a job.
        require(next.sourceJson == row.sourceJson && next.sourceDigest == row.sourceDigest && next.outputId == row.outputId && next.owner == row.owner)
        // Exactly one row must be updated; any other count throws inside the transaction.
        check(dao.update(next) == 1)
        next
    }
}
