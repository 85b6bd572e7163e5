/*
 * Builds pose backup zip archives and imports them again in two phases, checking every byte
 * against a manifest. Export either captures a live snapshot or loads imported namespaces from the
 * store. It stages dataset lines and media copies in a per-job staging directory, writes the zip,
 * re-extracts and validates that zip as an import would, and then moves it to the share location.
 * Import first prepares: it extracts, validates, lays out per-namespace folders and writes a
 * "verified" state marker, returning a token. Commit re-proves that token against the marker and
 * the manifest hash, then promotes folders or repairs media and writes all rows in one store call.
 * The public entry points each hold jobLock and run on the io dispatcher, and share the cancelled
 * flag and the state flow; checkBudget, polled in the read loops, turns a cancel or a
 * capture-priority refusal into a BackupAbort.
 */
package video.pose.app.backup

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.io.File
import java.io.InputStream
import kotlin.text.Charsets
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.MarkDrawing
import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.VoiceoverTimeline
import video.pose.app.chat.ChatEnvelope
import kotlin.jvm.internal.Ref
import kotlin.io.readBytes
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.CRC32

/**
 * Backup engine. Export jobs are serialized by a single [Mutex] and run on the [io] dispatcher.
 */
@Suppress("LargeClass", "TooManyFunctions")
internal class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val snapshot: BackupSnapshotPort,
    private val admission: BackupAdmission = BackupAdmission { true },
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val spaceAvailable: () -> Long = { files.root.usableSpace },
    private val limits: BackupLimits = BackupLimits(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val report: (String) -> Unit = {},
) {
    // Progress of the current job. Each job sets Running when it starts and leaves Done, Failed,
    // Cancelled or Idle when it ends; callers watch it through the read-only state below.
    private val _state = MutableStateFlow<BackupJobState>(BackupJobState.Idle)
    val state: StateFlow<BackupJobState> = _state.asStateFlow()
    // Taken by export, exportImported, prepare, commit, discard and recover. import calls prepare
    // and then commit as two separate lock holds, so another job can run between the two halves.
    private val jobLock = Mutex()
    // Volatile because cancel() may run on any thread while the job reads the flag on an io
    // thread. prepareLocked and exportLocked clear it at their start; commitLocked does not, so a
    // cancel that arrives after prepare returns is seen by the next commit.
    @Volatile private var cancelled = false

    /** Requests cancellation of the running job. */
    fun cancel() {
        // Only sets the flag. The job notices it at its next checkBudget call or at an explicit
        // check, so a single long read or store call finishes before the abort takes effect.
        cancelled = true
    }

    // Passing a null seed namespace selects the live-snapshot path in exportLocked.
    suspend fun export(request: BackupExportRequest = BackupExportRequest()): BackupExportResult =
        jobLock.withLock { withContext(io) { exportLocked(request, null) } }

    /** Exports with [namespace] as the seed namespace. */
    suspend fun exportImported(namespace: String): BackupExportResult =
        jobLock.withLock {
            // Media is never included here. The seed namespace must already have an archive row,
            // because loadImported aborts with unknown_entry otherwise, which surfaces as
            // Refused("unknown_entry").
            withContext(io) { exportLocked(BackupExportRequest(mediaIncluded = false), namespace) }
        }

    private companion object {
        const val HEADROOM_STEP_BYTES = 4L * 1024 * 1024
        const val MAX_AU_PARSE_BYTES = 1024L * 1024
        const val MEDIA_REF = "media-ref"
        /**
         * 64 KiB read buffer for extractZip. The other copy and hash loops use the same size
         * written out as 64 * 1024 or 65536.
         */
        const val BUFFER = 64 * 1024
        /**
         * Availability value that buildLayout copies into the per-namespace media folder.
         */
        const val AVAIL_INCLUDED = "included"

        /**
         * Entry ids are 1 to 96 characters with no slash, colon or NUL. That lets an id follow the
         * ':' in a "namespace:entryId" reference, sit inside NUL-joined keys, and be used as a
         * file-name part.
         */
        private val ENTRY_ID = Regex("^[A-Za-z0-9._-]{1,96}$")
        /**
         * Accepts only "media/<lowercase UUID v4>.bin", the same shape that copyInto produces with
         * UUID.randomUUID(). Any other non-dataset zip entry is refused with path_refused.
         */
        private val MEDIA_RELATIVE =
            Regex("^media/[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\.bin$")
        /**
         * Entry types that stand for binary files. Only these may carry a mediaPath, and a
         * "media-ref" reference must resolve to one of them.
         */
        private val MEDIA_TYPES = setOf(
            "review.clip.file", "voiceover.audio", "talk.chunk", "talk.asset",
            "pending.voice.audio", "pending.reviewVoiceover.audio", "pending.import.source",
            "pending.import.rendition", "pending.demo.source", "pending.demo.rendition", "demo.file",
            "review.mark.audio",
        )
        /**
         * Entries with no dataset line of their own. Their bytes and sha256 are those of the
         * canonicalNested encoding of an object held inside a parent record.
         */
        private val NESTED_RECORD_TYPES = setOf(
            "review.angle", "review.mark", "talk.chunk.record", "talk.asset.record",
        )
        /**
         * Entry types that must each appear as exactly one dataset line. parseAndValidateRecords
         * checks this in both directions against the manifest.
         */
        private val TOP_TYPES = setOf(
            "review.clip", "cue", "voiceover", "talk.message", "talk.key",
            "pending.text", "pending.voice", "pending.reviewVoiceover", "pending.import", "pending.demo", "demo",
            "transcript", "review.creation", "review.markEdit", "annotation.draft", "speech.request",
            "recording.job",
        )
        /**
         * Types allowed in data/review.jsonl.
         */
        private val REVIEW_TYPES = BackupFormat.REVIEW_DATASET_TYPES
        /**
         * Types allowed in data/pending.jsonl.
         */
        private val PENDING_TYPES = setOf(
            "pending.text", "pending.voice", "pending.reviewVoiceover", "pending.import", "pending.demo",
        )
        /**
         * Lowercase 64-character hex, the same form the "%02x" digest formatting in this class
         * produces.
         */
        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

        // Dataset archive path to record type.
        private val DATASET_TYPE = mapOf(
            "data/cues.jsonl" to "cue",
            "data/voiceovers.jsonl" to "voiceover",
            "data/talk.jsonl" to "talk.message",
            "data/talk-keys.jsonl" to "talk.key",
            "data/demos.jsonl" to "demo",
            "data/transcripts.jsonl" to "transcript",
        )

        /** Counts remote-only entries and pairs each present media ref with "media-ref". */
        fun scanRecord(remoteOnly: Ref.IntRef, content: List<MediaFileContent>): List<Pair<String, String>> {
            content.forEach { if (it.availability == "remote_only") remoteOnly.element++ }
            return content.mapNotNull { c -> c.mediaRef?.let { it to "media-ref" } }
        }
    }

    /** Thrown to abort a job with a stable failure reason; the catch in [prepareLocked] maps it to
     *  [BackupJobState.Cancelled] or [BackupJobState.Failed]. */
    private class BackupAbort(val reason: String) : Exception(reason)

    /** Manifest and raw files read from an extracted archive. */
    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )

    // ------------------------------------------------------------------ import / verify-then-stage

    private class VerifiedStaging(
        val preview: BackupImportPreview,
        val token: BackupImportToken,
    )

    // On success the staging directory stays on disk holding the verified layout. commit, discard
    // or recover later removes it.
    public suspend fun prepare(source: BackupImportSourcePort): BackupPrepareResult = jobLock.withLock {
        withContext(io) {
            prepareLocked(source)
        }
    }

    private suspend fun prepareLocked(source: BackupImportSourcePort): BackupPrepareResult {
        // Clears any cancel left over from an earlier job so that it cannot abort this one.
        cancelled = false
        // The refusal happens before any staging directory is created, so nothing needs cleanup.
        if (!admission.mayRun()) return BackupPrepareResult.Refused("capture_priority")
        // This id names the staging directory and is carried in the token, which is how commit
        // finds the same directory later.
        val importJobId = uuid()
        val jobDir = files.stagingDir(importJobId)
        try {
            _state.value = BackupJobState.Running("import", "staging")
            // Writes every zip entry under jobDir/raw and returns the parsed manifest together
            // with the size and digest of each file.
            val e = extractZip(source, jobDir)
            // Runs full validation, builds the ns/ layout and writes the "verified" marker that
            // commit later checks.
            val verified = stageVerified(importJobId, jobDir, e)
            _state.value = BackupJobState.Done("prepared ${verified.preview.archiveId}")
            return BackupPrepareResult.Ready(verified.preview, verified.token)
        } catch (a: BackupAbort) {
            // Off-main cleanup on the abort path too (a recursive delete of the staging dir).
            files.deleteRecursively(jobDir)
            // A cancel sets the state to Cancelled, but the caller still receives
            // Refused("cancelled") rather than a separate cancelled result.
            _state.value = if (a.reason == "cancelled") BackupJobState.Cancelled
                else BackupJobState.Failed(a.reason)
            return BackupPrepareResult.Refused(a.reason)
        } catch (e: IOException) {
            files.deleteRecursively(jobDir)
            _state.value = BackupJobState.Failed("source_unreadable")
            return BackupPrepareResult.Refused("source_unreadable")
        }
    }

    /** Prepares the source and, if it is ready, commits its token. */
    public suspend fun import(source: BackupImportSourcePort): BackupImportResult =
        when (val prepared = prepare(source)) {
            is BackupPrepareResult.Refused -> BackupImportResult.Refused(prepared.reason)
            is BackupPrepareResult.Ready -> commit(prepared.token)
        }

    public suspend fun commit(token: BackupImportToken): BackupImportResult = jobLock.withLock {
        withContext(io) {
            commitLocked(token)
        }
    }

    private suspend fun commitLocked(token: BackupImportToken): BackupImportResult {
        val jobDir = files.stagingDir(token.jobId)
        // Reads the state marker written by stageVerified. It is null when the directory was
        // discarded, swept or never verified.
        val state = files.readState(jobDir)
        // Commit re-proves the reservation recorded at verify
        val reserved = state != null && state.kind == "import" &&
            state.phase == "verified" && state.archiveId == token.archiveId &&
            state.manifestSha256 == token.manifestSha256 &&
            state.namespaces == token.namespaces
        // A token goes stale when its marker is missing, when the marker has moved past "verified"
        // (for example "committed"), or when any identity field differs from the one recorded at
        // prepare.
        if (!reserved) return BackupImportResult.Refused("token_stale")
        // Deleting the staging directory here makes any later commit of the same token fail with
        // token_stale.
        if (cancelled) {
            files.deleteRecursively(jobDir)
            return BackupImportResult.Cancelled
        }
        // Unlike a cancel, this refusal keeps the staging directory, so the same token can be
        // committed again once admission allows.
        if (!admission.mayRun()) return BackupImportResult.Refused("capture_priority")

        _state.value = BackupJobState.Running("import", "committing")
        val result = try {
            // A cancel observed inside commitVerified arrives as BackupAbort("cancelled"). It
            // therefore ends as Refused("cancelled") with state Idle, not as Cancelled.
            commitVerified(jobDir, token)
        } catch (a: BackupAbort) {
            BackupImportResult.Refused(a.reason)
        } catch (c: CancellationException) {
            // kotlinx.coroutines' CancellationException is this JVM type, so coroutine
            // cancellation propagates instead of turning into a refusal.
            throw c
        } catch (e: Exception) {
            // Any other failure becomes source_unreadable. commitVerified has already removed the
            // folders it promoted, and the staging directory is left for recover to sweep.
            BackupImportResult.Refused("source_unreadable")
        }
        // Refusals set the state back to Idle rather than Failed.
        _state.value = when (result) {
            is BackupImportResult.Imported ->
                BackupJobState.Done("imported ${result.namespaces.joinToString()}")
            is BackupImportResult.Cancelled -> BackupJobState.Cancelled
            else -> BackupJobState.Idle
        }
        return result
    }

    /** Discarding a held import deletes its whole staging directory. */
    suspend fun discard(token: BackupImportToken): Unit = jobLock.withLock {
        withContext(io) {
            discardLocked(token)
        }
    }

    // The token is not checked against the marker. Any token whose job id names an existing
    // staging directory removes it.
    private fun discardLocked(token: BackupImportToken) {
        val jobDir = files.stagingDir(token.jobId)
        if (jobDir.isDirectory) files.deleteRecursively(jobDir)
    }

    /** Runs the recovery sweep under the job lock on the IO dispatcher. */
    suspend fun recover(): BackupRecoveryReport = jobLock.withLock {
        withContext(io) { recoverLocked() }
    }

    // Cleans up leftover staging and imported folders and reports how many items were
    // removed, completed or kept.
    private suspend fun recoverLocked(): BackupRecoveryReport {
        // Counters for the report: directories or files deleted, staging folders whose import had
        // already completed, and imported archive folders kept.
        var deleted = 0
        var mediaCompleted = 0
        var retained = 0
        // listFiles returns null when the root is missing or unreadable, and then nothing is
        // swept.
        files.stagingRoot.listFiles()?.forEach { directory ->
            val marker = files.readState(directory)
            // No readable marker means an export job directory, since exports never write one, or
            // an import that stopped before verification. Neither can be resumed.
            if (marker == null) {
                files.deleteRecursively(directory)
                deleted += 1
                return@forEach
            }
            // An interrupted export leaves nothing to resume, because its archive was never
            // promoted.
            if (marker.kind == "export") {
                files.deleteRecursively(directory)
                deleted += 1
                return@forEach
            }
            // A marker that names no namespaces cannot be checked for completion.
            if (marker.namespaces.isEmpty()) {
                files.deleteRecursively(directory)
                deleted += 1
                return@forEach
            }
            // Example: a marker naming A and B, where only A has an archive row, means the commit
            // never reached store.commitContainer.
            val idempotencyComplete = marker.namespaces.all { namespace -> store.archive(namespace) != null }
            // The staging folder goes either way; it counts as completed only when every
            // namespace already has an archive.
            if (idempotencyComplete) {
                files.deleteRecursively(directory)
                mediaCompleted += 1
            } else {
                files.deleteRecursively(directory)
                deleted += 1
            }
        }
        // Imported folders must carry a UUID name and a known archive; media files whose
        // archive-relative path is not among the included entries are removed.
        files.importedRoot.listFiles()?.forEach { importedArchive ->
            if (!BackupFiles.UUID_V4.matches(importedArchive.name)) {
                files.deleteRecursively(importedArchive)
                deleted += 1
                return@forEach
            }
            // A folder without an archive row is left over from a promotion whose store commit
            // never happened.
            val archive = store.archive(importedArchive.name)
            if (archive == null) {
                files.deleteRecursively(importedArchive)
                deleted += 1
                return@forEach
            }
            val committed = store.entries(importedArchive.name)
                .filter { it.media && it.availability == "included" }
                .mapNotNull { it.path }
                .toSet()
            // A missing media folder lists as null and is skipped.
            File(importedArchive, "media").listFiles()?.forEach { media ->
                if (media.isFile && "media/${media.name}" !in committed) {
                    // The result of delete is not checked, so the count rises even if the file
                    // stays.
                    media.delete()
                    deleted += 1
                }
            }
            // Counts the archive folder as kept, whether or not any stray media inside it was
            // removed.
            retained += 1
        }
        return BackupRecoveryReport(deleted, mediaCompleted, retained)
    }

    // Per-namespace staging during export. originArchiveId is null for the live snapshot and comes
    // from the archive row for loaded namespaces.
    private class StagedNamespace(val namespace: String, val originArchiveId: String?) {
        /**
         * Dataset path mapped to the accumulated lines, each ending in '\n'. Insertion order
         * follows the order in which datasets were staged.
         */
        val datasets = LinkedHashMap<String, StringBuilder>()
        /**
         * Manifest entries in staging order. allEntries sorts them later.
         */
        val entries = ArrayList<ManifestEntry>()
        /**
         * Entry ids already used in this namespace. Used to refuse duplicate records and to skip a
         * second media entry for the same reference.
         */
        val seen = HashSet<String>()
    }

    private suspend fun exportLocked(
        request: BackupExportRequest,
        seedNamespace: String?,
    ): BackupExportResult {
        // Clears a stale cancel before starting. The finally block clears it again on the way out.
        cancelled = false
        if (!admission.mayRun()) return BackupExportResult.Refused("capture_priority")
        val jobId = uuid()
        val jobDir = files.stagingDir(jobId)
        return try {
            val capturedAtMs: Long
            val speechScope: BackupSpeechRequestScope
            val session: ExportSession
            if (seedNamespace == null) {
                _state.value = BackupJobState.Running("export", "capturing")
                // Any failure while capturing refuses the export.
                val capture = try {
                    // Each lease in the capture is keyed by its media reference, and media() looks
                    // leases up by that key.
                    snapshot.capture(request.mediaIncluded)
                } catch (e: Throwable) {
                    // The early return still runs the finally block below, so the empty job
                    // directory is deleted and a Running state reset.
                    return BackupExportResult.Refused("snapshot_failed")
                }
                // Checked again after capture, because capture can take long enough for recording
                // to start.
                if (!admission.mayRun()) return BackupExportResult.Refused("capture_priority")
                session = ExportSession(jobDir, request.mediaIncluded, capture.leases)
                capturedAtMs = capture.capturedAtMs
                speechScope = capture.speechRequestScope
                // Throws malformed when the snapshot spans two namespaces. That abort becomes
                // Refused("malformed").
                val liveNamespace = snapshotNamespaceOf(capture)
                if (liveNamespace != null) {
                    session.stageLive(liveNamespace, capture)
                }
            } else {
                _state.value = BackupJobState.Running("export", "loading")
                // No capture happens on this path, so the archive records the export time instead.
                capturedAtMs = nowMs()
                speechScope = BackupSpeechRequestScope("archive-only")
                // With no leases, only media that loadImported copies from imported folders can be
                // included.
                session = ExportSession(jobDir, request.mediaIncluded, emptyMap())
            }

            // New archive id for the exported container. It differs from every namespace id inside
            // the archive.
            val container = uuid()
            // Closure: the seed namespace or, if requested, every imported archive, plus all referenced namespaces.
            val namespaces = linkedSetOf<String>().apply {
                if (seedNamespace != null) add(seedNamespace)
                else if (request.includeImportedContent) store.archives().forEach { add(it.archiveId) }
                // Example: a live namespace A whose cue points at "B:clip1" adds B here.
                // loadClosure then loads B from the store and skips A, which is already staged.
                addAll(session.referencedNamespaces())
            }
            // Fails with unknown_entry when a referenced namespace has no archive row.
            session.loadClosure(namespaces)

            // Runs before any bytes are written, so a dangling or mistyped reference refuses the
            // export early.
            session.validateRefs()

            if (cancelled) return BackupExportResult.Cancelled

            // Sorted by namespace, entryId and type. This is the order that goes into the manifest
            // and its per-namespace digests.
            val entries = session.allEntries()
            // Checks the entry count, each entry's bytes and the total, using the sizes declared
            // on the entries.
            checkEntryLimits(entries)?.let { return BackupExportResult.Refused(it) }

            _state.value = BackupJobState.Running("export", "writing", 0, 0, 0, entries.size)
            // Each dataset text is the concatenation of that dataset across all staged namespaces.
            val datasetTexts = BackupFormat.DATASETS.associateWith { name ->
                session.staged.values.joinToString("") { it.datasets[name] ?: "" }
            }
            // Each concatenated dataset must fit the same per-dataset byte limit that import
            // enforces.
            datasetTexts.values.forEach {
                if (it.toByteArray(Charsets.UTF_8).size > limits.maxDatasetBytes) {
                    return BackupExportResult.Refused("limit_exceeded")
                }
            }

            val media = session.mediaFiles.values.toList()
            // Media adds only bytes that were actually copied, since mediaFiles is filled only for
            // included media.
            val totalBytes = datasetTexts.values.sumOf { it.toByteArray(Charsets.UTF_8).size.toLong() } +
                media.sumOf { it.bytes }
            if (totalBytes > limits.maxTotalBytes) {
                return BackupExportResult.Refused("limit_exceeded")
            }
            // Leaves room for about three copies: the staged media under media-in, archive.zip,
            // and the self-check extraction. Example: 100 MiB of content with a 50 MiB reserve
            // needs 350 MiB free.
            val needed = totalBytes * 3 + limits.reserveBytes
            if (spaceAvailable() < needed) {
                return BackupExportResult.Refused("no_space")
            }

            val counts = countsOf(entries, session.remoteOnly)
            // Insertion order: the live namespace first, then namespaces in the order loadClosure
            // loaded them.
            val closureNamespaces = session.staged.keys
            val manifest = BackupManifest(
                archiveId = container,
                capturedAtMs = capturedAtMs,
                mediaIncluded = request.mediaIncluded,
                derivedFrom = session.staged.values.mapNotNull { it.originArchiveId }.distinct(),
                counts = counts,
                content = closureNamespaces.map { namespace ->
                    val rows = session.staged.getValue(namespace).entries.size
                    // The same function over the same entry list is recomputed in
                    // validateExtracted. An archive that round-trips therefore matches its
                    // declared digest and row count.
                    NamespaceContent(namespace, BackupContentJson.namespaceContentSha256(namespace, entries), rows)
                },
                files = filesOf(datasetTexts, media),
                entries = entries,
                speechRequestScope = speechScope,
            )
            // Checked against the same manifest limit that extractZip enforces on import.
            val manifestBytes = BackupContentJson.encodeManifest(manifest).toByteArray(Charsets.UTF_8)
            if (manifestBytes.size > limits.maxManifestBytes) {
                return BackupExportResult.Refused("limit_exceeded")
            }
            // Write the archive, then read it back from the written file and check it.
            val staged = File(jobDir, "archive.zip")
            // Zip order: datasets, then media, then manifest.json last.
            writeZip(staged, datasetTexts, media, manifestBytes)
            val archiveBytes = staged.length()

            // Kept inside jobDir so that the finally block deletes it along with everything else.
            val recheckDir = File(jobDir, "self-check").apply { mkdirs() }
            // Reads the written file back through the normal import path, so the export meets
            // every import limit and path rule.
            val recheck = extractZip(
                object : BackupImportSourcePort {
                    override val suggestedName: String? = null
                    override fun open(): InputStream = staged.inputStream()
                },
                recheckDir,
            )
            // Any mismatch between what was written and what the manifest says throws a
            // BackupAbort. That makes the export Refused, and the archive is never promoted.
            validateExtracted(recheck)

            // Moves archive.zip to the share file named after the container id, so the finally
            // cleanup no longer touches it.
            files.promoteFile(staged, files.shareFile(container))
            _state.value = BackupJobState.Done("exported $container; speech=${speechScope.status}; reader=${speechScope.readerId ?: "none"}")
            BackupExportResult.Exported(
                archiveId = container,
                namespaces = closureNamespaces.toList(),
                file = files.shareFile(container),
                bytes = archiveBytes,
                manifestSha256 = BackupContentJson.sha256(manifestBytes),
                counts = counts,
                speechRequestScope = speechScope,
            )
        } catch (error: BackupAbort) {
            // The self-check and the staging steps report through BackupAbort. A "cancelled"
            // reason maps to Cancelled.
            if (error.reason == "cancelled") BackupExportResult.Cancelled else BackupExportResult.Refused(error.reason)
        } catch (e: IOException) {
            BackupExportResult.Refused("source_unreadable")
        } finally {
            // Removes media-in copies, the self-check folder and any partial zip on every exit
            // path.
            files.deleteRecursively(jobDir)
            // A cancel aimed at this export must not carry over to a later commit.
            cancelled = false
            // Only a still-running state is reset, so a Done set above survives.
            if (_state.value is BackupJobState.Running) _state.value = BackupJobState.Idle
        }
    }

    // file is the copy under media-in, path is the random archive path ("media/<uuid>.bin"), and
    // crc feeds the STORED zip entry.
    private class StagedMedia(
        val file: File,
        val path: String,
        val bytes: Long,
        val sha256: String,
        val crc: Long,
    )

    // An extracted zip entry: where it was written, its actual byte count and its SHA-256 as
    // lowercase hex.
    private class RawFile(val file: File, val bytes: Long, val sha256: String)

    // Gathers the namespace of every captured item. Example: clips and cues all in A, with
    // capturedNamespace A, give A; a talk message in B as well throws malformed; an empty snapshot
    // with no capturedNamespace gives null, and nothing live is staged.
    private fun snapshotNamespaceOf(captured: BackupSnapshot): String? {
        val found = linkedSetOf<String>()
        captured.capturedNamespace?.let { found.add(it) }
        captured.clips.forEach { found.add(it.namespace) }
        captured.cues.forEach { found.add(it.namespace) }
        captured.voiceovers.forEach { found.add(it.namespace) }
        captured.talk.forEach { found.add(it.namespace) }
        captured.keys.forEach { found.add(it.namespace) }
        captured.pendingTexts.forEach { found.add(it.namespace) }
        captured.pendingVoices.forEach { found.add(it.namespace) }
        captured.pendingReviewVoiceovers.forEach { found.add(it.namespace) }
        captured.pendingImports.forEach { found.add(it.namespace) }
        captured.pendingDemos.forEach { found.add(it.namespace) }
        captured.demos.forEach { found.add(it.namespace) }
        captured.transcripts.forEach { found.add(it.namespace) }
        captured.creationSidecars.forEach { found.add(it.namespace) }
        captured.markEdits.forEach { found.add(it.namespace) }
        captured.annotationDrafts.forEach { found.add(it.namespace) }
        captured.speechRequests.forEach { found.add(it.namespace) }
        captured.recordingJobs.forEach { found.add(it.namespace) }
        // more than one distinct namespace in a snapshot is refused.
        return when (found.size) {
            0 -> null
            1 -> found.first()
            else -> throw BackupAbort("malformed")
        }
    }

    private fun extractZip(source: BackupImportSourcePort, jobDir: File): Extract {
        // All extracted entries go under jobDir/raw, keeping their archive paths.
        val rawRoot = File(jobDir, "raw").also { it.mkdirs() }
        // Names are compared exactly as stored, so a repeated entry is refused before its bytes
        // are read.
        val seen = HashSet<String>()
        val raw = LinkedHashMap<String, RawFile>()
        var manifestBytes: ByteArray? = null
        var total = 0L
        try {
            // ZipInputStream walks local entry headers in stream order. Sizes are therefore
            // counted as bytes arrive rather than trusted from the headers.
            ZipInputStream(BufferedInputStream(source.open())).use { zip ->
                while (true) {
                    // Checked once per entry. Each read loop checks it again, so a cancel stops
                    // even a large entry part-way through.
                    checkBudget()
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    if (name.isEmpty() || !seen.add(name)) throw BackupAbort("duplicate_entry")
                    // A fresh digest for each entry, so each RawFile gets the hash of its own
                    // bytes.
                    val digest = MessageDigest.getInstance("SHA-256")
                    if (name == "manifest.json") {
                        val buffered = ByteArrayOutputStream()
                        var count = 0L
                        // the manifest is kept in memory and written to disk, bounded by maxManifestBytes.
                        FileOutputStream(File(rawRoot, "manifest.json")).use { out ->
                            val buffer = ByteArray(BUFFER)
                            while (true) {
                                checkBudget()
                                val read = zip.read(buffer)
                                if (read <= 0) break
                                count += read
                                total += read
                                // Counts both toward the manifest limit and toward the running
                                // total that later media entries are checked against.
                                if (count > limits.maxManifestBytes) throw BackupAbort("limit_exceeded")
                                digest.update(buffer, 0, read)
                                buffered.write(buffer, 0, read)
                                out.write(buffer, 0, read)
                            }
                            out.flush()
                            // Synced to disk, because commit later re-reads raw/manifest.json and
                            // compares its hash with the token.
                            out.fd.sync()
                        }
                        // The manifest bytes are hashed again later to build the token, so the
                        // exact bytes are kept, not a re-encoding.
                        manifestBytes = buffered.toByteArray()
                    } else {
                        // only dataset names and media paths are accepted.
                        val allowed = name in BackupFormat.DATASETS || MEDIA_RELATIVE.matches(name)
                        if (!allowed) throw BackupAbort("path_refused")
                        val target = File(rawRoot, name)
                        // A second guard after the name allow-list: the canonical target must lie
                        // strictly inside raw.
                        val rootPath = rawRoot.canonicalFile.toPath()
                        val targetPath = target.canonicalFile.toPath()
                        if (!targetPath.startsWith(rootPath) || targetPath == rootPath) throw BackupAbort("path_refused")
                        target.parentFile?.mkdirs()
                        var entryBytes = 0L
                        var sinceCheck = 0L
                        FileOutputStream(target).use { out ->
                            val buffer = ByteArray(BUFFER)
                            while (true) {
                                checkBudget()
                                val read = zip.read(buffer)
                                if (read <= 0) break
                                entryBytes += read
                                total += read
                                sinceCheck += read
                                // checked against actual bytes read, never the size the header claims.
                                if (entryBytes > limits.maxEntryBytes || total > limits.maxTotalBytes) {
                                    throw BackupAbort("limit_exceeded")
                                }
                                // free space is checked every 4 MiB.
                                if (sinceCheck >= 4L * 1024 * 1024) {
                                    // Example: with a 50 MiB reserve, extraction stops with
                                    // no_space once free space falls below 50 MiB at a 4 MiB mark.
                                    if (spaceAvailable() < limits.reserveBytes) throw BackupAbort("no_space")
                                    sinceCheck = 0
                                }
                                digest.update(buffer, 0, read)
                                out.write(buffer, 0, read)
                            }
                            out.flush()
                            out.fd.sync()
                        }
                        // Lowercase hex, the same format as the manifest's sha256 fields.
                        val hex = digest.digest().joinToString("") { "%02x".format(it) }
                        // Keyed by archive path. validateExtracted requires these keys to equal
                        // the manifest's file list exactly.
                        raw[name] = RawFile(target, entryBytes, hex)
                    }
                    // Closing the entry lets nextEntry advance to the following header.
                    zip.closeEntry()
                }
            }
        } catch (cap: BackupAbort) {
            // Rethrown first, so the reason chosen above is kept.
            throw cap
        } catch (_: ZipException) {
            // ZipException is a kind of IOException, so it has to be caught before the general IO
            // case to be reported as malformed.
            throw BackupAbort("malformed")
        } catch (_: IOException) {
            // Any other read failure of the source stream.
            throw BackupAbort("source_unreadable")
        }
        // An archive without a manifest.json entry cannot be validated.
        val bytes = manifestBytes ?: throw BackupAbort("malformed")
        val manifest = try {
            BackupContentJson.decodeManifest(String(bytes, Charsets.UTF_8))
        } catch (_: Exception) {
            // Any decoding failure, including invalid JSON or a missing field, is reported as
            // malformed.
            throw BackupAbort("malformed")
        }
        return Extract(bytes, manifest, raw)
    }

    private fun readBounded(input: InputStream, limit: Long, digest: MessageDigest, advance: (Long) -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER)
        var count = 0L
        while (true) {
            checkBudget()
            val read = input.read(buffer)
            if (read <= 0) break
            count += read
            if (count > limit) throw BackupAbort("limit_exceeded")
            advance(read.toLong())
            digest.update(buffer, 0, read)
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /** Structural validation: exact manifest closure, scopes, counts, checksums. */
    private fun validateExtracted(extracted: Extract): Records {
        val manifest = extracted.manifest
        // Used both by import and by the export self-check, so the two sides share one rule set.
        if (manifest.format != "pose-backup-v1") {
            throw BackupAbort("invalid_format")
        }
        if (manifest.formatVersion != 1) {
            throw BackupAbort("unsupported_version")
        }
        val declaredNamespaces = manifest.content.map { it.namespace }
        // At least one namespace; each is a UUID v4 and appears once. The namespace later becomes
        // a folder name under the imported root.
        if (declaredNamespaces.isEmpty() || !declaredNamespaces.all(BackupFiles.UUID_V4::matches) ||
            declaredNamespaces.size != declaredNamespaces.toSet().size
        ) throw BackupAbort("malformed")
        // Checked before the per-entry loops, so they never run over an oversized list.
        if (manifest.entries.size > limits.maxEntries) throw BackupAbort("limit_exceeded")

        // Exact closure: every entry's namespace is declared, ids are safe, pairs are unique,
        // types are known (unknown types refused rather than silently dropped).
        val entryKeys = HashSet<String>()
        for (entry in manifest.entries) {
            if (!BackupFormat.knownType(entry.type)) throw BackupAbort("unknown_entry")
            if (entry.namespace !in declaredNamespaces) throw BackupAbort("unknown_entry")
            if (!ENTRY_ID.matches(entry.entryId)) throw BackupAbort("path_refused")
            // NUL cannot occur in an id that passes ENTRY_ID, so the joined key is unambiguous.
            if (!entryKeys.add("${entry.namespace}\u0000${entry.entryId}")) throw BackupAbort("duplicate_entry")
        }

        // File list and the extracted files must match exactly (path, bytes, sha256):
        // a listed file with differing bytes, a missing listed file, or an unlisted extra
        // extracted file all refuse here.
        val listed = manifest.files.associateBy { it.path }
        // raw never contains manifest.json, so the file list may name only dataset and media
        // files. Equal key sets also rule out extra or missing extracted files.
        if (listed.size != manifest.files.size || listed.keys != extracted.raw.keys) {
            throw BackupAbort("checksum_mismatch")
        }
        // Compares sizes and digests measured during extraction, not values taken from zip
        // headers.
        for ((path, file) in listed) {
            val actual = extracted.raw.getValue(path)
            if (actual.bytes != file.bytes || actual.sha256 != file.sha256) {
                throw BackupAbort("checksum_mismatch")
            }
        }
        // Included media must reference a listed file whose bytes match the entry.
        for (entry in manifest.entries) {
            // Non-media entries carry no file and are not checked here.
            if (entry.type !in MEDIA_TYPES) continue
            if (entry.availability == "included") {
                // An included media entry must name a path that was extracted, with the same bytes
                // and sha256.
                val path = entry.mediaPath ?: throw BackupAbort("checksum_mismatch")
                val raw = extracted.raw[path] ?: throw BackupAbort("checksum_mismatch")
                if (raw.bytes != entry.bytes || raw.sha256 != entry.sha256) throw BackupAbort("checksum_mismatch")
            } else if (entry.availability != "excluded" ||
                entry.mediaPath != null
            ) throw BackupAbort("malformed")
        }

        // Per-scope digests and counts must match the entry list.
        for (content in manifest.content) {
            // Recomputed from the entry list, so a changed, added or removed entry in a namespace
            // shows up as a digest or count mismatch.
            val digest = BackupContentJson.namespaceContentSha256(content.namespace, manifest.entries)
            val count = manifest.entries.count { it.namespace == content.namespace }
            if (digest != content.contentSha256 || count != content.entries) {
                throw BackupAbort("checksum_mismatch")
            }
        }

        // Optional speech request scope: a `reader-scoped` scope carries a non-blank reader id;
        // every other status carries none.
        manifest.speechRequestScope?.let { scope ->
            val readerScoped = scope.status == "reader-scoped"
            val hasReaderId = !scope.readerId.isNullOrBlank()
            val statusOk = scope.status in setOf(
                "deferred",
                "reader-scoped",
                "archive-only",
            )
            // Example: "reader-scoped" with readerId "r1" passes. "deferred" with a blank but
            // non-null readerId fails, because a non-reader-scoped status must carry a null id. An
            // unknown status fails too.
            val invariantOk = statusOk && readerScoped == hasReaderId &&
                (readerScoped || scope.readerId == null)
            if (!invariantOk) throw BackupAbort("malformed")
        }

        // Record-level checks come last, after every file is known to match its listed size and
        // digest.
        val records = parseAndValidateRecords(extracted)
        // The counts are recomputed from the entries plus the remote-only files counted in the
        // records. Any difference from the manifest's counts is a mismatch.
        if (countsOf(manifest.entries, records.remoteOnly) != manifest.counts) {
            throw BackupAbort("checksum_mismatch")
        }
        return records
    }

    private suspend fun stageVerified(jobId: String, jobDir: File, extracted: Extract): VerifiedStaging {
        val manifest = extracted.manifest
        // Validation runs again here on the freshly extracted bytes. Nothing from the archive is
        // trusted before this.
        val records = validateExtracted(extracted)
        val namespaces = manifest.content.map { it.namespace }
        // A scope already in the store must hold the same content; otherwise the import conflicts.
        var alreadyImported = true
        for (scope in manifest.content) {
            val existing = store.archive(scope.namespace)
            when {
                existing == null -> alreadyImported = false
                // The same namespace id with different content cannot be merged, so the whole
                // import is refused.
                existing.contentSha256 != scope.contentSha256 -> throw BackupAbort("conflict")
            }
        }
        val totalBytes = manifest.files.sumOf { it.bytes }
        if (totalBytes > limits.maxTotalBytes) throw BackupAbort("limit_exceeded")
        // Room for the staged raw files plus the ns/ layout copies. Example: 200 MiB of files with
        // a 50 MiB reserve needs 450 MiB free.
        if (spaceAvailable() < 2 * totalBytes + limits.reserveBytes) throw BackupAbort("no_space")

        // Writes the per-namespace folders that commit will later promote.
        buildLayout(jobDir, extracted, records)
        val manifestSha = BackupContentJson.sha256(extracted.manifestBytes)
        // Written after the layout is complete, so a "verified" marker means the staged folders
        // are whole.
        files.writeState(jobDir, BackupStagingState(
            jobId = jobId, kind = "import", archiveId = manifest.archiveId,
            manifestSha256 = manifestSha, namespaces = namespaces,
            phase = "verified", createdAtMs = nowMs(),
        ))
        // What the caller can show before deciding to commit. Nothing is in the store yet.
        val preview = BackupImportPreview(
            archiveId = manifest.archiveId, formatVersion = manifest.formatVersion,
            capturedAtMs = manifest.capturedAtMs, mediaIncluded = manifest.mediaIncluded,
            content = manifest.content, counts = manifest.counts,
            totalBytes = totalBytes, remoteOnlyCount = records.remoteOnly,
            pendingBytes = manifest.counts.pendingBytes, alreadyImported = alreadyImported,
            manifestSha256 = manifestSha,
        )
        // The token repeats the marker's identity fields, which commitLocked compares one by one.
        return VerifiedStaging(preview, BackupImportToken(
            jobId = jobId, archiveId = manifest.archiveId, manifestSha256 = manifestSha,
            namespaces = namespaces, entries = manifest.entries.size,
            files = manifest.files.size, totalBytes = totalBytes,
        ))
    }

    /** A nested record declared inside a top-level record, as the record itself describes it. */
    private class NestedDescriptor(
        val entryId: String,
        val type: String,
        val logicalId: String,
        val bytes: Long,
        val sha256: String,
    )

    /** A voice-over manifest entry's identity, for transcript-provenance resolution. */
    private class VoiceoverSummary(
        val riderId: String,
        val sessionId: String,
        val runId: String,
        val logicalId: String,
    )

    /**
     * A chat message's declared group generation, compared against its
     * transcript provenance row.
     */
    private class TalkSummary(
        val groupId: String,
        val generation: Long,
        val logicalId: String,
    )

    /**
     * Parses and validates each dataset record against the manifest: every
     * non-blank line must name a manifest entry of the dataset's expected
     * type, match its declared digest and size, and appear only once. Nested
     * records, transcript provenance and talk audio are checked against the
     * entries they name.
     *
     * Each dataset's non-blank lines are bounded by [BackupLimits.maxDatasetRows].
     *
     * Result:
     *  - `splits`: only records that parsed, matched a manifest entry of the
     *    expected dataset/type, and byte-matched its declared digest and size.
     *  - `refs`: references extracted from the records, first occurrence per namespace.
     *  - `remoteOnlyByNamespace`: per-namespace count of remote-only references.
     * Any duplicate, unknown entry, checksum/size drift, or malformed shape throws.
     */
    private fun parseAndValidateRecords(extracted: Extract): Records {
        // Declared type of every manifest entry, namespaced, for referent checks.
        val refTypes = extracted.manifest.entries.associate { "${it.namespace}:${it.entryId}" to it.type }
        /**
         * Keyed with a NUL separator. refTypes above uses ':', matching the textual
         * "namespace:entryId" references that records carry.
         */
        val byKey = extracted.manifest.entries.associateBy { "${it.namespace}\u0000${it.entryId}" }
        /**
         * Keys of the top-level records seen so far, checked for duplicates and compared at the
         * end with the manifest's top-level entries.
         */
        val top = HashSet<String>()
        /**
         * Namespace, then dataset path, then the raw lines. buildLayout writes these out per
         * namespace.
         */
        val splits = HashMap<String, HashMap<String, MutableList<String>>>()
        // References extracted from each record, kept once per namespace.
        val refs = HashMap<String, MutableList<Pair<String, String>>>()
        // Remote-only references reported by scanRecord, in total and per namespace.
        var remoteOnly = 0
        val remoteOnlyByNamespace = HashMap<String, Int>()
        /**
         * Reference strings already kept for each namespace. A second reference to the same target
         * keeps only its first expected type.
         */
        val refsSeen = HashMap<String, MutableSet<String>>()
        // Nested records declared inside top-level records, keyed like byKey.
        val nestedSeen = HashMap<String, NestedDescriptor>()
        val talkSummaries = HashMap<String, TalkSummary>()
        val voiceoverSummaries = HashMap<String, VoiceoverSummary>()
        val transcripts = mutableListOf<TranscriptSummary>()
        val talkAudio = mutableListOf<TalkAudioCheck>()
        val keyIdentities = HashSet<String>()
        /**
         * Every dataset path must have been extracted, even if empty. Export writes all of them,
         * possibly with no content.
         */
        for (path in BackupFormat.DATASETS) {
            checkBudget()
            val rawFile = extracted.raw[path] ?: throw BackupAbort("malformed")
            if (rawFile.bytes > limits.maxDatasetBytes) throw BackupAbort("limit_exceeded")
            // The dataset is read whole and split on '\n'. Blank separator
            // lines are skipped without being counted toward maxDatasetRows.
            var rows = 0
            // The whole file is read, which is why the byte limit is checked first.
            for (line in rawFile.file.readText(Charsets.UTF_8).split('\n')) {
                if (line.isEmpty()) continue
                // Only non-empty lines count. Example: with maxDatasetRows 2, the text "a\n\nb\nc"
                // fails on line c.
                if (++rows > limits.maxDatasetRows) throw BackupAbort("limit_exceeded")
                // The namespace is read from the record itself, and must then match a manifest
                // entry together with the entry id.
                val namespace = BackupContentJson.namespaceOfRecord(line) ?: throw BackupAbort("malformed")
                val entryId = try {
                    BackupContentJson.entryIdOfRecord(line)
                } catch (e: Exception) {
                    throw BackupAbort("malformed")
                }
                val entry = byKey["$namespace\u0000$entryId"] ?: throw BackupAbort("unknown_entry")
                // Each line must hash and measure exactly as its manifest entry says.
                if (BackupContentJson.recordSha256(line) != entry.sha256 ||
                    line.toByteArray(Charsets.UTF_8).size.toLong() != entry.bytes
                ) {
                    throw BackupAbort("checksum_mismatch")
                }
                // Datasets in DATASET_TYPE hold a single type. Review and pending are checked
                // against their own type sets just below.
                DATASET_TYPE[path]?.let { expected ->
                    if (entry.type != expected) throw BackupAbort("unknown_entry")
                }
                if (path == "data/review.jsonl" && entry.type !in REVIEW_TYPES) {
                    throw BackupAbort("unknown_entry")
                }
                if (path == "data/pending.jsonl" && entry.type !in PENDING_TYPES) {
                    throw BackupAbort("unknown_entry")
                }
                // Rejects lines whose entry is a nested or media type, since those have no line of
                // their own.
                if (entry.type !in TOP_TYPES) throw BackupAbort("unknown_entry")
                if (!top.add("$namespace\u0000$entryId")) throw BackupAbort("duplicate_entry")
                // A null result covers every shape, identity or reference problem found in the
                // record.
                val scan = scanRecord(entry, line, refTypes, byKey) ?: throw BackupAbort("malformed")
                remoteOnly += scan.remoteOnly
                if (scan.remoteOnly > 0) {
                    remoteOnlyByNamespace[namespace] = (remoteOnlyByNamespace[namespace] ?: 0) + scan.remoteOnly
                }
                splits.getOrPut(namespace) { HashMap() }.getOrPut(path) { ArrayList() }.add(line)
                for (pair in scan.refs) {
                    // The first reference to each target per namespace is kept for refs.tsv.
                    if (refsSeen.getOrPut(namespace) { HashSet() }.add(pair.first)) refs.getOrPut(namespace) { ArrayList() }.add(pair)
                }
                // Every media availability target ("namespace:entryId") must
                // name a manifest entry.
                for (pair in scan.mediaAvailability) {
                    // A reference without ':' yields an empty id. No manifest entry has an empty
                    // id, so it fails the lookup.
                    val targetNamespace = pair.first.substringBefore(':')
                    val targetId = pair.first.substringAfter(':', "")
                    if (byKey["$targetNamespace\u0000$targetId"] == null) {
                        throw BackupAbort("unknown_entry")
                    }
                }
                for (child in scan.nested) {
                    val childKey = "$namespace\u0000${child.entryId}"
                    // put returns the earlier value, so a second declaration of the same nested id
                    // is a duplicate.
                    if (nestedSeen.put(childKey, child) != null) throw BackupAbort("duplicate_entry")
                    val claimed = byKey[childKey] ?: throw BackupAbort("unknown_entry")
                    // The nested object's canonical form must match the manifest entry's type,
                    // logical id, size and digest exactly.
                    if (claimed.type != child.type ||
                        claimed.logicalId != child.logicalId ||
                        claimed.bytes != child.bytes ||
                        claimed.sha256 != child.sha256
                    ) {
                        throw BackupAbort("unknown_entry")
                    }
                }
                // Summaries are keyed "namespace:entryId", the same form transcript references
                // use.
                scan.talk?.let { talkSummaries["$namespace:$entryId"] = it }
                scan.voiceover?.let { voiceoverSummaries["$namespace:$entryId"] = it }
                scan.transcript?.let { transcripts.add(it) }
                scan.talkAudio?.let { talkAudio.add(it) }
                // No two records may claim one key identity.
                scan.keyIdentity?.let {
                    if (!keyIdentities.add(it)) throw BackupAbort("duplicate_entry")
                }
            }
        }
        // Exact, reciprocal set equality between dataset records and manifest entries.
        if (top != extracted.manifest.entries.filter { it.type in TOP_TYPES }.map { "${it.namespace}\u0000${it.entryId}" }.toSet()) {
            throw BackupAbort("unknown_entry")
        }
        /**
         * Every nested manifest entry must have been declared by some parent record, exactly once.
         */
        if (nestedSeen.keys != extracted.manifest.entries.filter { it.type in NESTED_RECORD_TYPES }.map { "${it.namespace}\u0000${it.entryId}" }.toSet()) {
            throw BackupAbort("unknown_entry")
        }
        // Transcript provenance must agree with the chat message or voice-over
        // record it names. A chat transcript without a generation is rejected.
        for (transcript in transcripts) {
            // The summary's sourceKind can only be "chat" or "voiceover", because scanRecord
            // returned null for anything else.
            if (transcript.sourceKind == "chat") {
                val source = talkSummaries[transcript.ref] ?: throw BackupAbort("unknown_entry")
                if (transcript.groupId != source.groupId ||
                    transcript.generation != source.generation ||
                    transcript.messageId != source.logicalId
                ) {
                    throw BackupAbort("malformed")
                }
            } else if (transcript.sourceKind == "voiceover") {
                val source = voiceoverSummaries[transcript.ref] ?: throw BackupAbort("unknown_entry")
                if (transcript.riderId != source.riderId ||
                    transcript.sessionId != source.sessionId ||
                    transcript.runId != source.runId ||
                    transcript.voiceoverId != source.logicalId
                ) {
                    throw BackupAbort("malformed")
                }
            }
        }
        /**
         * Runs after all records, because it reads the extracted media files that talk chunks
         * point at.
         */
        validateTalkAudio(extracted, talkAudio)
        // Read-only copies of the collected per-namespace lists.
        return Records(
            remoteOnly,
            remoteOnlyByNamespace,
            splits.mapValues { dataset -> dataset.value.mapValues { it.value.toList() } },
            refs.mapValues { it.value.toList() },
        )
    }

    // For each talk message, checks the access-unit counts of its chunks against the signed
    // totals, and where possible the bytes themselves.
    private fun validateTalkAudio(extracted: Extract, checks: List<TalkAudioCheck>) {
        val byKey = extracted.manifest.entries.associateBy { "${it.namespace}\u0000${it.entryId}" }
        for (check in checks) {
            var total = 0
            // Chunks are sorted by idx, and position in this order selects the hash. Example:
            // chunks with idx 3 and 1 become [1, 3], so idx 1 is checked against chunkHashes[0].
            check.chunks.sortedBy { it.idx }.forEachIndexed { index, chunk ->
                checkBudget()
                val ref = chunk.ref
                // The reference is resolved through the manifest to find the archive path of the
                // chunk's media.
                val entry = ref?.let { byKey["${it.substringBefore(':')}\u0000${it.substringAfter(':', "")}"] }
                // Only included chunks with an extracted file are parsed. Excluded or unresolved
                // chunks contribute their declared auCount.
                if (ref != null && entry != null && entry.availability == "included" && entry.mediaPath != null) {
                    val file = extracted.raw[entry.mediaPath] ?: throw BackupAbort("checksum_mismatch")
                    // Caps a chunk at 1 MiB, because the whole file is read into memory.
                    if (file.bytes > 1_048_576L) throw BackupAbort("limit_exceeded")
                    val bytes = file.file.readBytes()
                    val count = accessUnitCount(bytes) ?: throw BackupAbort("malformed")
                    // The framing in the file must agree with the auCount declared in the record.
                    if (count != chunk.auCount) throw BackupAbort("malformed")
                    total += count
                    val hash = check.chunkHashes.getOrNull(index)
                    // When end carried fewer hashes than there are chunks, the extra chunks are
                    // not hash-checked.
                    if (hash != null && BackupContentJson.sha256(bytes) != hash) throw BackupAbort("checksum_mismatch")
                } else {
                    total += chunk.auCount
                }
            }
            // The sum of the per-chunk counts must equal the message's declared aus.
            if (total != check.aus) throw BackupAbort("malformed")
        }
    }

    /** Counts access units framed as a 2-byte big-endian length followed by that many bytes; null if the framing is broken. */
    private fun accessUnitCount(bytes: ByteArray): Int? {
        // Example: bytes 00 02 aa bb 00 01 cc hold lengths 2 and 1, so the count is 2. A zero
        // length, or a length that runs past the end, gives null. An empty array gives 0.
        var at = 0
        var count = 0
        while (at < bytes.size) {
            if (at + 2 > bytes.size) return null
            val length = ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
            at += 2
            if (length <= 0 || at + length > bytes.size) return null
            at += length
            count++
        }
        return count
    }

    private fun validateFrame(frame: FrameContent?): Boolean {
        if (frame == null) return true
        // Only quarter-turn rotations are accepted.
        if (frame.rotation !in setOf(0, 90, 180, 270)) return false
        val crop = frame.crop ?: return true
        // Example: leftK 600 with widthK 500 sums to 1100, so the crop is refused. Width and
        // height must be at least 1.
        return crop.leftK in 0..1000 &&
            crop.topK in 0..1000 &&
            crop.widthK in 1..1000 &&
            crop.heightK in 1..1000 &&
            crop.leftK + crop.widthK <= 1000 &&
            crop.topK + crop.heightK <= 1000
    }

    private fun validateSource(source: SourceMappingContent?): Boolean {
        if (source == null) return true
        if (source.streamId.isEmpty()) return false
        // The timescale must lie between 1 and 1,000,000, and the duration must be positive.
        if (source.startTicks < 0L || source.timescale !in 1L..1_000_000L || source.durationUs <= 0L) return false
        val from = source.fromUs
        val to = source.toUs
        if (from != null && from < 0L) return false
        // Example: from 10 and to 10 is refused, because to must be strictly greater. A null from
        // accepts any non-negative to, and a null to is always accepted.
        return to == null || to >= 0L && (from == null || to > from)
    }

    private fun validateDrawing(text: String?): Boolean {
        if (text == null) return true
        val drawing = MarkDrawing.decode(text)
        // Both decode and readable must succeed. A string that does not decode counts as invalid.
        return drawing != null && MarkDrawing.readable(drawing)
    }

    // Example: a timeline over maxTextFieldBytes is refused before decoding is tried.
    private fun validateTimeline(text: String): Boolean =
        text.toByteArray(Charsets.UTF_8).size <= limits.maxTextFieldBytes && VoiceoverTimeline.decode(text) != null

    // Requires a non-empty JSON array of events whose times never decrease and whose first event
    // is At at 0.
    private fun validateEventPrefix(text: String): Boolean {
        if (text.toByteArray(Charsets.UTF_8).size > limits.maxTextFieldBytes) return false
        val parsed = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return false
        if (parsed.isEmpty()) return false
        var previous = -1L
        parsed.forEachIndexed { index, element ->
            val event = runCatching { VoiceoverEvent.fromJson(element) }.getOrNull() ?: return false
            // Equal times are allowed. Example: times 0, 5, 3 fail at 3.
            if (event.t < previous) return false
            previous = event.t
            // The first event must be an At marker at time zero.
            if (index == 0 && (event !is VoiceoverEvent.At || event.t != 0L)) return false
        }
        return true
    }

    // Export and import both use this encoding, so a nested entry's bytes and sha256 come out
    // identical on both sides.
    private fun canonicalNested(value: Any?): String = when (value) {
        is ReviewAngleContent -> BackupContentJson.json.encodeToString(ReviewAngleContent.serializer(), value)
        is ReviewMarkContent -> BackupContentJson.json.encodeToString(ReviewMarkContent.serializer(), value)
        is TalkChunkContent -> BackupContentJson.json.encodeToString(TalkChunkContent.serializer(), value)
        is TalkAssetContent -> BackupContentJson.json.encodeToString(TalkAssetContent.serializer(), value)
        else -> throw BackupAbort("malformed")
    }

    // Builds what a nested entry must look like in the manifest, so parseAndValidateRecords can
    // compare it field by field.
    private fun nestedDescriptor(type: String, entryId: String, logicalId: String, value: Any?): NestedDescriptor {
        if (!ENTRY_ID.matches(entryId)) throw BackupAbort("path_refused")
        val line = canonicalNested(value)
        val bytes = line.toByteArray(Charsets.UTF_8)
        // The same per-entry text limit that export's entry() applies.
        if (bytes.size > limits.maxTextFieldBytes) throw BackupAbort("limit_exceeded")
        return NestedDescriptor(entryId, type, logicalId, bytes.size.toLong(), BackupContentJson.recordSha256(line))
    }

    private fun stringField(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun longField(o: JsonObject, key: String): Long? =
        (o[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    private class ChunkCheck(val idx: Int, val auCount: Int, val ref: String?)

    // Decodes one record by its manifest type, checks its identity fields against the entry, and
    // collects its references, nested declarations and cross-record summaries. It returns null on
    // any mismatch or decode failure.
    private fun scanRecord(
        entry: ManifestEntry,
        line: String,
        refTypes: Map<String, String>,
        byKey: Map<String, ManifestEntry>
    ): RecordScan? {
        var remoteOnly = 0
        val refs = ArrayList<Pair<String, String>>()
        val availability = ArrayList<Pair<String, String>>()
        val nested = ArrayList<NestedDescriptor>()
        var talk: TalkSummary? = null
        var voiceover: VoiceoverSummary? = null
        var transcript: TranscriptSummary? = null
        var keyIdentity: String? = null
        var talkAudio: TalkAudioCheck? = null
        try {
            // Most branches first require the decoded namespace, entryId and logicalId to equal
            // those of the manifest entry.
            when (entry.type) {
                "review.creation" -> {
                    // Here the logicalId is also derived from owner, sessionId and runId through
                    // backupJournalLogicalId, so a record cannot claim another record's id.
                    val decoded = BackupContentJson.decodeCreation(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.sessionId, decoded.runId)
                    ) return null
                }
                "recording.job" -> {
                    val decoded = BackupContentJson.decodeRecordingJob(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.outputId)
                    ) return null
                }
                "talk.message" -> {
                    val decoded = BackupContentJson.decodeTalk(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // The embedded envelope must decode and pass validateEnvelope. Then its id,
                    // group, sender, epoch, sequence, time and kind must echo the record's own
                    // fields.
                    val envelope = runCatching {
                        video.pose.app.chat.ChatEnvelope.decodeEnvelope(decoded.envelope)
                    }.getOrNull() ?: return null
                    // Any non-null result from validateEnvelope refuses the record.
                    if (ChatEnvelope.validateEnvelope(envelope) != null) return null
                    if (envelope.id != decoded.logicalId || envelope.group != decoded.groupId || envelope.from != decoded.sender ||
                        envelope.epoch != decoded.epoch || envelope.seq != decoded.authorSeq || envelope.sentAtMs != decoded.sentAtMs ||
                        envelope.kind != decoded.kind
                    ) return null
                    val signedVoice = envelope.voice
                    val voice = decoded.voice
                    // A present endJson that does not decode refuses the record. A missing one
                    // leaves end null.
                    val end = decoded.endJson?.let {
                        runCatching { video.pose.app.chat.ChatEnvelope.decodeEnd(it) }.getOrNull() ?: return null
                    }
                    if (end != null) {
                        if (end.id != decoded.logicalId || end.group != decoded.groupId || end.from != decoded.sender) return null
                        if (end.status != "complete" && end.status != "interrupted") return null
                        // With no voice, end must declare 0 chunks and 0 aus.
                        if (end.chunks != (voice?.chunks?.size ?: 0)) return null
                        if (end.aus != (voice?.aus ?: 0)) return null
                        // One well-formed hash per declared chunk.
                        if (end.chunkHashes.size != end.chunks || end.chunkHashes.any { !SHA256_HEX.matches(it) }) return null
                    }
                    if (voice != null) {
                        // Example: chunks with auCount 3 and 2 require voice.aus to be 5.
                        if (voice.chunks.sumOf { it.auCount } != voice.aus) return null
                        if (signedVoice == null) return null
                        if (voice.sampleRateHz != signedVoice.rate || voice.channels != signedVoice.ch) return null
                        // Only opus and aac-lc are accepted. For opus the pre-skip must match the
                        // signed value, and for aac-lc it must be 0.
                        when (signedVoice.codec) {
                            "opus" -> if (voice.preSkip != signedVoice.preSkipSamples) return null
                            "aac-lc" -> if (voice.preSkip != 0) return null
                            else -> return null
                        }
                        if (voice.chunks.map { it.idx }.toSet().size != voice.chunks.size) return null
                        // Each chunk needs a non-empty signature and between 1 and ausPerChunk
                        // access units.
                        if (voice.chunks.any { it.sig.isEmpty() || it.auCount !in 1..signedVoice.ausPerChunk }) return null
                    } else if (end != null || decoded.endSig != null) return null
                    for (chunk in voice?.chunks.orEmpty()) {
                        // The ids follow the same pattern as stageLive,
                        // "<entryId>.chunk-<idx>.record", so an export's nested entries are found
                        // again here.
                        nested += nestedDescriptor(
                            "talk.chunk.record",
                            "${decoded.entryId}.chunk-${chunk.idx}.record",
                            "${decoded.logicalId}/${chunk.idx}",
                            chunk
                        )
                        chunk.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to chunk.availability
                        }
                    }
                    // Asset entry ids come from list position, so reordering the assets changes
                    // which manifest entry each must match.
                    for ((index, asset) in decoded.assets.withIndex()) {
                        if (asset.kind !in setOf("picture", "tts")) return null
                        nested += nestedDescriptor(
                            "talk.asset.record",
                            "${decoded.entryId}.asset-$index.record",
                            "${decoded.logicalId}/${asset.kind}",
                            asset
                        )
                        asset.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to asset.availability
                        }
                    }
                    talk = TalkSummary(decoded.groupId, decoded.generation, decoded.logicalId)
                    // Keeps the signed totals and per-chunk media references for
                    // validateTalkAudio, which runs after all datasets are read.
                    talkAudio = TalkAudioCheck(
                        entry.namespace,
                        entry.entryId,
                        voice?.aus ?: 0,
                        end?.chunkHashes.orEmpty(),
                        voice?.chunks.orEmpty().map { ChunkCheck(it.idx, it.auCount, it.mediaRef) }
                    )
                }
                "pending.voice" -> {
                    val decoded = BackupContentJson.decodePendingVoice(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // Only opus and aac-lc with be16 framing, the 2-byte length framing that
                    // accessUnitCount parses.
                    if (decoded.codec !in setOf("opus", "aac-lc") || decoded.framing != "be16") return null
                    decoded.mediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                }
                "talk.key" -> {
                    val decoded = BackupContentJson.decodeKey(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    if (decoded.publicSpki.isEmpty()) return null
                    // Example: two key records in the same namespace with the same group,
                    // generation and device give the same identity, and the second is refused as
                    // duplicate_entry.
                    keyIdentity = listOf(
                        decoded.namespace,
                        decoded.groupId,
                        decoded.generation.toString(),
                        decoded.deviceId
                    ).joinToString(separator = "\u0000")
                }
                "cue" -> {
                    val decoded = BackupContentJson.decodeCue(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // A cue's clip reference must resolve to a review.clip entry.
                    decoded.clipRef?.let { refs += it to "review.clip" }
                }
                "demo" -> {
                    val decoded = BackupContentJson.decodeDemo(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // Each file's source mapping must be valid; references are collected for the
                    // type check at the end.
                    for (file in decoded.files) {
                        if (!validateSource(file.source)) return null
                        file.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to file.availability
                        }
                    }
                }
                "pending.demo" -> {
                    val decoded = BackupContentJson.decodePendingDemo(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    decoded.sourceMediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                    for (file in decoded.rendition) {
                        if (!validateSource(file.source)) return null
                        file.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to file.availability
                        }
                    }
                }
                "pending.text" -> {
                    val decoded = BackupContentJson.decodePendingText(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                }
                "annotation.draft" -> {
                    val decoded = BackupContentJson.decodeDraft(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.draftId)
                    ) return null
                }
                "speech.request" -> {
                    val decoded = BackupContentJson.decodeSpeechRequest(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(
                            decoded.readerId,
                            decoded.epoch.toString(),
                            decoded.sourceKey
                        )
                    ) return null
                }
                "review.markEdit" -> {
                    val decoded = BackupContentJson.decodeMarkEdit(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.operationId)
                    ) return null
                }
                "review.clip" -> {
                    val decoded = BackupContentJson.decodeClip(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    for (angle in decoded.angles) {
                        // The angle id must be non-empty and a valid entry id, because it is used
                        // directly as a nested entry id.
                        if (angle.entryId.isEmpty() || !ENTRY_ID.matches(angle.entryId)) return null
                        if (!validateFrame(angle.frame)) return null
                        nested += nestedDescriptor(
                            "review.angle",
                            angle.entryId,
                            "${decoded.logicalId}/${angle.cameraId}",
                            angle
                        )
                        for (file in angle.files) {
                            if (!validateSource(file.source)) return null
                            // Only clip angle files add to the remote-only count, matching the
                            // count kept by stageLive on export.
                            if (file.availability == "remote_only") remoteOnly++
                            file.mediaRef?.let {
                                refs += it to "media-ref"
                                availability += it to file.availability
                            }
                        }
                    }
                    for (mark in decoded.marks) {
                        if (!ENTRY_ID.matches(mark.entryId)) return null
                        if (!validateDrawing(mark.drawing)) return null
                        nested += nestedDescriptor("review.mark", mark.entryId, mark.logicalId, mark)
                        mark.angleRef?.let { refs += it to "review.angle" }
                        // A mark without an annotation has no audio to check.
                        val annotation = mark.annotation ?: continue
                        val audioRef = annotation.audioMediaRef
                        if (audioRef != null) {
                            // Annotation audio needs an included or excluded state, a positive
                            // size and a well-formed digest.
                            if (
                                annotation.audioAvailability !in setOf("included", "excluded") ||
                                annotation.audioBytes <= 0L ||
                                !SHA256_HEX.matches(annotation.audioSha256)
                            ) return null
                            // The audio entry must exist, be of type review.mark.audio, and have
                            // the size and digest the annotation declares.
                            val audioEntry = byKey["${audioRef.substringBefore(':')}\u0000${audioRef.substringAfter(':', "")}"]
                                ?: return null
                            if (
                                audioEntry.type != "review.mark.audio" ||
                                audioEntry.bytes != annotation.audioBytes ||
                                audioEntry.sha256 != annotation.audioSha256
                            ) return null
                            refs += audioRef to "review.mark.audio"
                            // Non-null here, because the set check above has already passed.
                            availability += audioRef to annotation.audioAvailability!!
                        } else if (annotation.audioAvailability != null) {
                            // Audio availability without an audio reference is refused.
                            return null
                        }
                    }
                }
                "transcript" -> {
                    val decoded = BackupContentJson.decodeTranscript(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // A transcript names exactly one source: a message reference for chat, or a
                    // voice-over reference for voiceover.
                    val sourceId = when (decoded.sourceKind) {
                        "chat" -> {
                            if (decoded.messageRef == null || decoded.voiceoverRef != null) return null
                            decoded.messageRef
                        }
                        "voiceover" -> {
                            if (decoded.voiceoverRef == null || decoded.messageRef != null) return null
                            decoded.voiceoverRef
                        }
                        else -> return null
                    }
                    // The expected type follows the source kind, so a chat transcript cannot point
                    // at a voice-over.
                    refs += sourceId to if (decoded.sourceKind == "chat") "talk.message" else "voiceover"
                    transcript = TranscriptSummary(
                        decoded.sourceKind,
                        sourceId,
                        decoded.groupId,
                        decoded.generation,
                        decoded.messageId,
                        decoded.riderId,
                        decoded.sessionId,
                        decoded.runId,
                        decoded.voiceoverId
                    )
                }
                "voiceover" -> {
                    val decoded = BackupContentJson.decodeVoiceover(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // An empty timeline is accepted only when the audio is not included.
                    if (decoded.timeline.isEmpty()) {
                        if (decoded.availability == "included") return null
                    } else if (!validateTimeline(decoded.timeline)) return null
                    decoded.clipRef?.let { refs += it to "review.clip" }
                    decoded.mediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                    voiceover = VoiceoverSummary(
                        decoded.riderId,
                        decoded.sessionId,
                        decoded.runId,
                        decoded.logicalId
                    )
                }
                "pending.import" -> {
                    val decoded = BackupContentJson.decodePendingImport(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    decoded.sourceMediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                    for (file in decoded.rendition) {
                        if (!validateSource(file.source)) return null
                        file.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to file.availability
                        }
                    }
                }
                "pending.reviewVoiceover" -> {
                    val decoded = BackupContentJson.decodePendingReviewVoiceover(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    if (decoded.codec != "aac") return null
                    // The seed is wrapped in brackets so that it is checked as a one-event array,
                    // which must itself be At at time 0.
                    if (!validateEventPrefix("[${decoded.seed}]")) return null
                    if (!validateEventPrefix(decoded.journalPrefix)) return null
                    decoded.mediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                }
                else -> if (entry.type in NESTED_RECORD_TYPES || entry.type in MEDIA_TYPES) return null
            }
        } catch (_: Exception) {
            // Any decoder or validator exception makes the record malformed, without a more
            // specific reason.
            return null
        }
        // Each reference must resolve to a known entry of the expected type.
        for ((ref, expected) in refs) {
            val namespace = ref.substringBefore(':')
            val entryId = ref.substringAfter(':', "")
            val actual = refTypes["$namespace:$entryId"] ?: return null
            // Example: "A:e7" with expected "media-ref" passes if A:e7 is a talk.chunk entry. With
            // expected "review.clip" it passes only if the entry is a review.clip.
            val compatible = if (expected == "media-ref") actual in MEDIA_TYPES else actual == expected
            if (!compatible) return null
        }
        return RecordScan(
            refs,
            remoteOnly,
            nested,
            availability,
            talk,
            voiceover,
            transcript,
            keyIdentity,
            talkAudio
        )
    }

    /** Writes the per-namespace layout of a backup job: splits, refs, media copies and remote-only counts. */
    private fun buildLayout(jobDir: File, extracted: Extract, records: Records) {
        // One folder per declared namespace, even a namespace with no records.
        for (namespace in extracted.manifest.content.map { it.namespace }) {
            // The namespace was already checked as a UUID v4. childWithin confirms the folder
            // stays inside jobDir/ns.
            val dir = childWithin(File(jobDir, "ns"), namespace).apply { File(this, "data").mkdirs(); File(this, "media").mkdirs() }
            // Split record files, one line per record line.
            records.splits[namespace]?.forEach { (group, lines) ->
                childWithin(dir, group).writeText(lines.joinToString("") { it + "\n" }, Charsets.UTF_8)
            }
            // Referenced-media list: one "ref\texpected" line per reference in this namespace.
            File(dir, "refs.tsv").writeText(
                records.refs[namespace].orEmpty().joinToString("") { (refName, mediaId) -> "$refName\t$mediaId\n" },
                Charsets.UTF_8,
            )
            // media.tsv: "entryId\tfileName" for each included media entry, copied under a random name.
            val mediaTsv = StringBuilder()
            // Only included media of this namespace is copied. Excluded media stays a manifest
            // entry with no file.
            for (entry in extracted.manifest.entries.filter { it.namespace == namespace && it.type in MEDIA_TYPES && it.availability == AVAIL_INCLUDED }) {
                val mediaPath = entry.mediaPath ?: throw BackupAbort("checksum_mismatch")
                val raw = extracted.raw.getValue(mediaPath)
                // A fresh random name, so the archive's own media name is not kept past staging.
                val fileName = "${uuid()}.bin"
                val dest = File(dir, "media/$fileName")
                // Each copy is bounded by maxEntryBytes and synced before it is listed.
                copyBounded(raw.file, dest)
                files.fsync(dest)
                mediaTsv.append(entry.entryId).append('\t').append(fileName).append('\n')
            }
            File(dir, "media.tsv").writeText(mediaTsv.toString(), Charsets.UTF_8)
            // Read back by readRemoteOnly at commit time, so the count survives between prepare
            // and commit.
            File(dir, "remoteOnly.txt").writeText((records.remoteOnlyByNamespace[namespace] ?: 0).toString(), Charsets.UTF_8)
        }
    }

    /** Resolves [name] under [base], requiring the result to lie strictly inside [base]. */
    private fun childWithin(base: File, name: String): File {
        val child = File(base, name)
        val basePath = base.canonicalFile.toPath()
        val childPath = child.canonicalFile.toPath()
        // Rejects a name that resolves to the base itself or outside it.
        if (childPath == basePath || !childPath.startsWith(basePath)) throw BackupAbort("checksum_mismatch")
        return child
    }

    private suspend fun commitVerified(jobDir: File, token: BackupImportToken): BackupImportResult {
        val manifestRaw = File(jobDir, "raw/manifest.json")
        // A missing raw manifest means the staging directory was changed after verification.
        if (!manifestRaw.isFile) return BackupImportResult.Refused("token_stale")
        val manifestBytes = manifestRaw.readBytes()
        // The bytes on disk must still hash to the value that prepare handed out in the token.
        if (BackupContentJson.sha256(manifestBytes) != token.manifestSha256) {
            return BackupImportResult.Refused("token_stale")
        }
        val manifest = try {
            BackupContentJson.decodeManifest(manifestBytes.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return BackupImportResult.Refused("token_stale")
        }
        // The namespace list must match in the same order as recorded at prepare.
        if (manifest.archiveId != token.archiveId ||
            manifest.content.map { it.namespace } != token.namespaces
        ) return BackupImportResult.Refused("token_stale")

        // Every raw file is hashed again, so a file changed on disk after prepare refuses the
        // commit.
        for (file in manifest.files) {
            val path = if (file.path == "manifest.json") null else File(jobDir, "raw/${file.path}")
            if (path == null) continue
            if (!path.isFile || hashOf(path) != file.sha256 || path.length() != file.bytes) {
                return BackupImportResult.Refused("checksum_mismatch")
            }
        }

        // partition: new namespaces vs covered ones (with available-media repair set).
        var repaired = 0
        var added = 0
        val newArchives = mutableListOf<BackupArchiveRow>()
        val newEntries = mutableListOf<BackupEntryRow>()
        val mediaUpdates = mutableListOf<BackupEntryRow>()
        val namespacesDone = mutableListOf<String>()
        val now = nowMs()
        val promoted = mutableListOf<File>()
        try {
        // Namespaces are handled in manifest order. Store rows are only collected here and written
        // together after the loop.
        for (content in manifest.content) {
            val ns = content.namespace
            val current = store.archive(ns)
            checkBudget()
            // An unknown namespace is new, so its staged folder is moved into place as a whole.
            if (current == null) {
                // promote staged ns dir into place.
                val staged = File(File(jobDir, "ns"), ns)
                // A null namespace folder means it cannot be placed under the imported root.
                val target = files.namespaceDir(ns) ?: throw BackupAbort("path_refused")
                // A folder already present with no archive row is not overwritten.
                if (target.exists()) throw BackupAbort("conflict")
                files.promoteDir(staged, target)
                // Recorded so the catch below can remove every promoted folder if a later step
                // fails.
                promoted.add(target)
                val entries = manifest.entries.filter { it.namespace == ns }
                // Read from the promoted folder, which now holds the media.tsv written by
                // buildLayout.
                val media = readMediaIndex(target)
                for (entry in entries) {
                    // The row's path is the random staged name, not the archive's media path.
                    // Entries without a media file get a null path.
                    val path = entry.mediaPath?.let { media[entry.entryId]?.let { f -> "media/$f" } }
                    val isMedia = entry.type in MEDIA_TYPES
                    newEntries.add(
                        BackupEntryRow(ns, entry.entryId, entry.type, entry.logicalId, path,
                            entry.bytes, entry.sha256, isMedia, if (isMedia) entry.availability else "included"),
                    )
                }
                // Together with the non-empty dataset files this gives the row's file count.
                val mediaCount = entries.count { it.mediaPath != null }
                val datasets = BackupFormat.DATASETS.count { recordsDatasetPresent(ns, it) }
                newArchives.add(
                    BackupArchiveRow(
                        archiveId = ns, format = "pose-backup-v1", formatVersion = manifest.formatVersion,
                        capturedAtMs = manifest.capturedAtMs, importedAtMs = now,
                        mediaIncluded = manifest.mediaIncluded, entries = entries.size,
                        files = mediaCount + datasets, totalBytes = entries.sumOf { it.bytes },
                        remoteOnly = readRemoteOnly(target),
                        pendingBytes = entries.filter { it.type.startsWith("pending.") }.sumOf { it.bytes },
                        manifestSha256 = token.manifestSha256, contentSha256 = content.contentSha256,
                        originArchiveId = token.archiveId,
                    ),
                )
                namespacesDone.add(ns)
            } else {
                // A namespace that already exists must hold identical content. Otherwise nothing
                // is merged.
                if (current.contentSha256 != content.contentSha256) {
                    throw BackupAbort("conflict")
                }
                // content identical: only restore media whose local copy is missing or differs,
                // from the verified staged file.
                val staged = File(File(jobDir, "ns"), ns)
                val stagedIndex = readMediaIndex(staged)
                // Repair candidates are media rows whose manifest entry is included with the same
                // digest and has a staged file.
                val candidates = store.entries(ns).mapNotNull { row ->
                    if (!row.media) return@mapNotNull null
                    val entry = manifest.entries.firstOrNull { it.namespace == ns && it.entryId == row.entryId }
                        ?: return@mapNotNull null
                    if (entry.availability != "included" || entry.sha256 != row.sha256) return@mapNotNull null
                    val file = stagedIndex[entry.entryId]?.let { File(File(staged, "media"), it) }
                        ?: return@mapNotNull null
                    if (!file.isFile) return@mapNotNull null
                    // local file present with the same hash -> skip.
                    val localPath = row.path?.let { files.mediaFile(ns, it) }
                    // A local copy that still hashes correctly is left alone.
                    if (localPath != null && localPath.isFile && hashOf(localPath) == row.sha256) return@mapNotNull null
                    Pair(row, file)
                }
                // Space is checked against the total bytes to copy before any repair copy is made.
                if (candidates.isNotEmpty() &&
                    spaceAvailable() < candidates.sumOf { it.first.bytes } + limits.reserveBytes
                ) {
                    // Promoted folders are removed, because their rows were never committed.
                    promoted.forEach { files.deleteRecursively(it) }
                    return BackupImportResult.Refused("no_space")
                }
                for ((row, file) in candidates) {
                    // Each repaired file gets a fresh random name, so the old local copy is never
                    // overwritten.
                    val target = File(files.namespaceDir(ns), "media").also { it.mkdirs() }
                    val name = "${uuid()}.bin"
                    val dest = File(target, name)
                    copyBounded(file, dest)
                    files.fsync(dest)
                    mediaUpdates.add(
                        row.copy(path = "media/$name", availability = "included"),
                    )
                    // A row that was included had lost or damaged its file, so it counts as
                    // repaired. A row that was excluded gains its file, so it counts as added.
                    if (row.availability == "included") repaired++ else added++
                }
                namespacesDone.add(ns)
            }
        }

        // All rows go to the store in one call, after every file is already in place.
        store.commitContainer(newArchives, newEntries, mediaUpdates)
        } catch (t: Throwable) {
            // Removes promoted folders on any failure, then rethrows so commitLocked can map the
            // error.
            promoted.forEach { files.deleteRecursively(it) }
            throw t
        }
        // alreadyImported is true when nothing new was added and no media needed repair.
        val nsSummary = BackupImportResult.Imported(
            namespaces = namespacesDone,
            counts = manifest.counts,
            alreadyImported = newArchives.isEmpty() && mediaUpdates.isEmpty(),
            assetsAdded = added,
            assetsRepaired = repaired,
        )
        // staging tombstone + cleanup; best effort.
        runCatching {
            // The "committed" phase makes the token stale for any later commit, even if the delete
            // below fails.
            files.writeState(
                jobDir,
                BackupStagingState(token.jobId, "import", token.archiveId, token.manifestSha256,
                    token.namespaces, "committed", now),
            )
            files.deleteRecursively(jobDir)
        }
        return nsSummary
    }

    private class PendingRef(val ref: String, val expected: String)

    // --- entry hashing + counts + zip write --------------------------------

    private suspend fun hashOf(file: File): String {
        /**
         * Polls checkBudget on each 64 KiB read, so hashing a large file can still be cancelled.
         */
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkBudget()
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun uuid(): String = UUID.randomUUID().toString()

    // A missing or unparsable file counts as 0.
    private fun readRemoteOnly(namespaceDir: File): Int =
        File(namespaceDir, "remoteOnly.txt").takeIf { it.isFile }
            ?.readText()?.trim()?.toIntOrNull() ?: 0

    private fun readMediaIndex(namespaceDir: File): Map<String, String> {
        val index = File(namespaceDir, "media.tsv")
        if (!index.isFile) return emptyMap()
        // Example: the line "e1\tX.bin" maps entry id e1 to the file X.bin in the media folder.
        val lines = index.readText(Charsets.UTF_8).split('\n').filter { it.isNotEmpty() }
        val map = LinkedHashMap<String, String>(lines.size.coerceAtLeast(16))
        for (line in lines) {
            // A line without a tab maps to itself.
            map[line.substringBefore('\t')] = line.substringAfter('\t')
        }
        return map
    }

    private fun copyBounded(source: File, target: File) {
        java.io.FileInputStream(source).use { input ->
            java.io.FileOutputStream(target).use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                while (true) {
                    checkBudget()
                    val read = input.read(buffer)
                    if (read <= 0) break
                    copied += read
                    // Limited by maxEntryBytes, as during extraction.
                    if (copied > limits.maxEntryBytes) throw BackupAbort("limit_exceeded")
                    output.write(buffer, 0, read)
                }
                output.flush()
                // Synced so a promoted or repaired file is durable before the store records it.
                output.fd.sync()
            }
        }
    }

    // Only a non-empty dataset file counts toward the archive's file total.
    private fun recordsDatasetPresent(namespace: String, path: String): Boolean =
        files.datasetFile(namespace, path)?.let { it.isFile && it.length() > 0L } ?: false

    // Called from every read and copy loop. It is the only place those loops notice a cancel or
    // lose admission.
    private fun checkBudget() {
        if (cancelled) throw BackupAbort("cancelled")
        // Capture always outranks backup reads.
        if (!admission.mayRun()) throw BackupAbort("capture_priority")
    }

    private fun checkEntryLimits(entries: List<ManifestEntry>): String? {
        // Export runs the same limits on entries that import runs on the extracted archive.
        if (entries.size > limits.maxEntries) return "limit_exceeded"
        if (entries.any { it.bytes > limits.maxEntryBytes }) return "limit_exceeded"
        if (entries.sumOf { it.bytes } > limits.maxTotalBytes) return "limit_exceeded"
        return null
    }

    private fun countOfType(entries: List<ManifestEntry>, type: String): Int =
        entries.count { it.type == type }

    private fun countsOf(entries: List<ManifestEntry>, remoteOnly: Int): BackupCounts {
        // Media entries with a path are carried in the archive. Example: five media entries, three
        // of them with a path, give mediaFiles 3 and mediaExcluded 2.
        val carried = entries.filter { it.type in MEDIA_TYPES && it.mediaPath != null }
        return BackupCounts(
            clips = countOfType(entries, "review.clip"),
            angles = countOfType(entries, "review.angle"),
            marks = countOfType(entries, "review.mark"),
            cues = countOfType(entries, "cue"),
            voiceovers = countOfType(entries, "voiceover"),
            talkMessages = countOfType(entries, "talk.message"),
            talkKeys = countOfType(entries, "talk.key"),
            pendingTexts = countOfType(entries, "pending.text"),
            pendingVoices = countOfType(entries, "pending.voice"),
            pendingReviewVoiceovers = countOfType(entries, "pending.reviewVoiceover"),
            pendingImports = countOfType(entries, "pending.import"),
            pendingDemos = countOfType(entries, "pending.demo"),
            demos = countOfType(entries, "demo"),
            transcripts = countOfType(entries, "transcript"),
            mediaFiles = carried.size,
            mediaBytes = carried.sumOf { it.bytes },
            mediaExcluded = entries.count { it.type in MEDIA_TYPES } - carried.size,
            remoteOnly = remoteOnly,
            pendingBytes = entries.filter { it.type in MEDIA_TYPES && it.type.startsWith("pending.") }
                .sumOf { it.bytes },
        )
    }

    private fun filesOf(
        datasetTexts: Map<String, String>,
        media: List<StagedMedia>,
    ): List<ManifestFile> {
        val files = ArrayList<ManifestFile>()
        for ((path, text) in datasetTexts) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            files.add(
                ManifestFile(path, bytes.size.toLong(), BackupContentJson.sha256(bytes)),
            )
        }
        for (item in media) {
            files.add(ManifestFile(item.path, item.bytes, item.sha256))
        }
        // Sorted by path, so the file list has the same order whatever order the media was staged
        // in.
        return files.sortedBy { it.path }
    }

    private fun writeZip(
        zipFile: File,
        datasetTexts: Map<String, String>,
        media: List<StagedMedia>,
        manifestBytes: ByteArray,
    ) {
        java.util.zip.ZipOutputStream(zipFile.outputStream().buffered()).use { zip ->
            for ((path, text) in datasetTexts) {
                val bytes = text.toByteArray(Charsets.UTF_8)
                val entry = ZipEntry(path)
                // Datasets are compressed. Setting size in advance lets the stream check the
                // written length.
                entry.method = ZipEntry.DEFLATED
                entry.size = bytes.size.toLong()
                zip.putNextEntry(entry)
                zip.write(bytes)
                zip.closeEntry()
            }
            for (item in media) {
                checkBudget()
                val entry = ZipEntry(item.path)
                // STORED entries must declare size, compressed size and CRC before writing, which
                // is why StagedMedia carries the CRC computed during staging.
                entry.method = ZipEntry.STORED
                entry.size = item.bytes
                entry.compressedSize = item.bytes
                entry.crc = item.crc
                zip.putNextEntry(entry)
                java.io.FileInputStream(item.file).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        checkBudget()
                        val read = input.read(buffer)
                        if (read <= 0) break
                        zip.write(buffer, 0, read)
                    }
                }
                zip.closeEntry()
            }
            // The manifest goes last, after every file it describes.
            val manifestEntry = ZipEntry("manifest.json")
            manifestEntry.method = ZipEntry.DEFLATED
            manifestEntry.size = manifestBytes.size.toLong()
            zip.putNextEntry(manifestEntry)
            zip.write(manifestBytes)
            zip.closeEntry()
        }
        // Synced before the self-check reads the file back.
        files.fsync(zipFile)
    }
    // --- export session ---------------------------------

    /** One job's streamed staging state. */
    private inner class ExportSession(
        val jobDir: File,
        val mediaIncluded: Boolean,
        private val leases: Map<String, BackupContentLease>,
    ) {
        /**
         * Namespace to its staging. Insertion order becomes the manifest's content order.
         */
        val staged = LinkedHashMap<String, StagedNamespace>()
        /**
         * Keyed by archive path. Each value is a file under media-in.
         */
        val mediaFiles = LinkedHashMap<String, StagedMedia>()
        /**
         * Holds copies of leased and imported media until writeZip streams them into the archive.
         */
        private val inMedia = File(jobDir, "media-in").apply { mkdirs() }
        /**
         * References collected from live records and from imported refs.tsv files. They drive both
         * closure loading and type checking.
         */
        val refs = ArrayList<PendingRef>()
        /**
         * Sum of remote-only clip files counted live and the remote-only counts from imported
         * archive rows.
         */
        var remoteOnly = 0

        @Throws(IOException::class)
        suspend fun stageLive(
            container: String,
            captured: BackupSnapshot,
        ) {
            // Staging is keyed by the snapshot's namespace. record() refuses any item from a
            // different one.
            val stagedNs = staged.getOrPut(container) { StagedNamespace(container, null) }

            // Review dataset: creation sidecars, mark edits, annotation drafts, speech requests,
            // recording jobs, then clips with their angles and marks.
            for (x in captured.creationSidecars) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "review.creation",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeCreation(x),
                )
            }
            for (x in captured.markEdits) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "review.markEdit",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeMarkEdit(x),
                )
            }
            for (x in captured.annotationDrafts) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "annotation.draft",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeDraft(x),
                )
            }
            for (x in captured.speechRequests) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "speech.request",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeSpeechRequest(x),
                )
            }
            for (x in captured.recordingJobs) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "recording.job",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeRecordingJob(x),
                )
            }
            for (clip in captured.clips) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "review.clip",
                    namespace = clip.namespace, entryId = clip.entryId, logicalId = clip.logicalId,
                    line = BackupContentJson.encodeClip(clip),
                )
                // Each angle becomes a nested entry whose logical id is the clip's logical id plus
                // the camera id.
                for (angle in clip.angles) {
                    nested(
                        stagedNs,
                        type = "review.angle",
                        entryId = angle.entryId,
                        logicalId = clip.logicalId + "/" + angle.cameraId,
                        value = angle,
                    )
                    for (file in angle.files) {
                        // Counted before the media call, so remote-only files count even though no
                        // lease is needed for them.
                        if (file.availability == "remote_only") remoteOnly++
                        file.mediaRef?.let { ref ->
                            refs.add(PendingRef(ref, "media-ref"))
                            media(
                                stagedNs,
                                type = "review.clip.file",
                                logicalId = clip.logicalId + "/" + angle.cameraId + "/" + file.ordinal,
                                ref = ref,
                                availability = file.availability,
                            )
                        }
                    }
                }
                for (mark in clip.marks) {
                    nested(
                        stagedNs,
                        type = "review.mark",
                        entryId = mark.entryId,
                        logicalId = mark.logicalId,
                        value = mark,
                    )
                    mark.angleRef?.let { refs.add(PendingRef(it, "review.angle")) }
                    mark.annotation?.audioMediaRef?.let { ref ->
                        refs.add(PendingRef(ref, "review.mark.audio"))
                        media(
                            stagedNs,
                            type = "review.mark.audio",
                            logicalId = mark.logicalId + "/annotation",
                            ref = ref,
                            availability = mark.annotation.audioAvailability
                                ?: "included",
                        )
                    }
                }
            }

            // Cues / voiceovers.
            for (x in captured.cues) {
                record(
                    stagedNs, dataset = "data/cues.jsonl", type = "cue",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeCue(x),
                )
                x.clipRef?.let { refs.add(PendingRef(it, "review.clip")) }
            }
            for (x in captured.voiceovers) {
                record(
                    stagedNs, dataset = "data/voiceovers.jsonl", type = "voiceover",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeVoiceover(x),
                )
                x.clipRef?.let { refs.add(PendingRef(it, "review.clip")) }
                x.mediaRef?.let { ref ->
                    media(
                        stagedNs, type = "voiceover.audio", logicalId = x.logicalId + "/audio",
                        ref = ref, availability = x.availability,
                    )
                }
            }

            // Talk.
            for (x in captured.talk) {
                record(
                    stagedNs, dataset = "data/talk.jsonl", type = "talk.message",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeTalk(x),
                )
                // Chunk entry ids follow "<entryId>.chunk-<idx>.record", the pattern scanRecord
                // rebuilds on import.
                x.voice?.chunks?.forEach { chunk ->
                    nested(
                        stagedNs, type = "talk.chunk.record",
                        entryId = x.entryId + ".chunk-" + chunk.idx + ".record",
                        logicalId = x.logicalId + "/" + chunk.idx,
                        value = chunk,
                    )
                    chunk.mediaRef?.let { ref ->
                        media(
                            stagedNs, type = "talk.chunk", logicalId = x.logicalId + "/" + chunk.idx,
                            ref = ref, availability = chunk.availability,
                        )
                    }
                }
                // Asset entry ids use list position, as scanRecord does.
                x.assets.forEachIndexed { index, asset ->
                    nested(
                        stagedNs, type = "talk.asset.record",
                        entryId = x.entryId + ".asset-" + index + ".record",
                        logicalId = x.logicalId + "/" + asset.kind,
                        value = asset,
                    )
                    asset.mediaRef?.let { ref ->
                        media(
                            stagedNs, type = "talk.asset", logicalId = x.logicalId + "/" + asset.kind,
                            ref = ref, availability = asset.availability,
                        )
                    }
                }
            }

            // Keys.
            for (x in captured.keys) {
                record(
                    stagedNs, dataset = "data/talk-keys.jsonl", type = "talk.key",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeKey(x),
                )
            }

            // Pending (texts / voices / review voiceovers / imports / demos).
            for (x in captured.pendingTexts) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.text",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingText(x),
                )
            }
            for (x in captured.pendingVoices) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.voice",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingVoice(x),
                )
                x.mediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.voice.audio", logicalId = x.logicalId + "/audio",
                        ref = ref, availability = x.availability,
                    )
                }
            }
            for (x in captured.pendingReviewVoiceovers) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.reviewVoiceover",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingReviewVoiceover(x),
                )
                x.mediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.reviewVoiceover.audio",
                        logicalId = x.logicalId + "/audio-prefix",
                        ref = ref, availability = x.availability,
                    )
                }
            }
            for (x in captured.pendingImports) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.import",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingImport(x),
                )
                // Source media keeps the default availability.
                x.sourceMediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.import.source", logicalId = x.logicalId + "/source",
                        ref = ref,
                    )
                }
                x.rendition.forEach { r ->
                    r.mediaRef?.let { ref ->
                        media(
                            stagedNs,
                            type = "pending.import.rendition",
                            logicalId = x.logicalId + "/rendition-" + r.ordinal,
                            ref = ref, availability = r.availability,
                        )
                    }
                }
            }
            for (x in captured.pendingDemos) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.demo",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingDemo(x),
                )
                // Source media keeps the default availability.
                x.sourceMediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.demo.source", logicalId = x.logicalId + "/source",
                        ref = ref,
                    )
                }
                x.rendition.forEach { r ->
                    r.mediaRef?.let { ref ->
                        media(
                            stagedNs,
                            type = "pending.demo.rendition",
                            logicalId = x.logicalId + "/rendition-" + r.ordinal,
                            ref = ref, availability = r.availability,
                        )
                    }
                }
            }

            // Demos.
            for (x in captured.demos) {
                record(
                    stagedNs, dataset = "data/demos.jsonl", type = "demo",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeDemo(x),
                )
                x.files.forEach { file ->
                    file.mediaRef?.let { ref ->
                        media(
                            stagedNs, type = "demo.file", logicalId = x.logicalId + "/" + file.ordinal,
                            ref = ref, availability = file.availability,
                        )
                    }
                }
            }

            // Transcripts.
            for (x in captured.transcripts) {
                record(
                    stagedNs, dataset = "data/transcripts.jsonl", type = "transcript",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeTranscript(x),
                )
                x.messageRef?.let { refs.add(PendingRef(it, "talk.message")) }
                x.voiceoverRef?.let { refs.add(PendingRef(it, "voiceover")) }
            }

            // A namespace that staged nothing is dropped unless it is the snapshot's own.
            if (stagedNs.entries.isEmpty() && captured.capturedNamespace != stagedNs.namespace) {
                // Removing it keeps an empty foreign namespace out of the manifest's content list.
                staged.remove(stagedNs.namespace)
            }
        }

        /** Loads [wanted] and every namespace their references point to. */
        suspend fun loadClosure(wanted: Collection<String>) {
            // Breadth-first over namespaces. Namespaces already staged, including the live one,
            // are skipped.
            val queue = ArrayDeque(wanted)
            while (queue.isNotEmpty()) {
                checkBudget()
                val namespace = queue.removeFirst()
                if (namespace in staged) continue
                loadImported(namespace)
                // All collected references are scanned again after each load. Example: loading B,
                // whose refs.tsv points into C, queues C; A, already staged, is skipped when it is
                // dequeued.
                for (pendingRef in refs) {
                    val owner = pendingRef.ref.substringBefore(':')
                    if (owner !in queue) queue.addLast(owner)
                }
            }
        }

        /**
         * Owner namespaces of all references, taken from the part before ':'.
         */
        fun referencedNamespaces(): Set<String> =
            refs.map { it.ref.substringBefore(':') }.toSet()

        /** Checks that every reference names a staged entry of the expected type. */
        fun validateRefs() {
            // Built from every staged entry, live and loaded, so cross-namespace references
            // resolve.
            val types = HashMap<String, String>()
            for (namespaceStage in staged.values) {
                for (manifestEntry in namespaceStage.entries) {
                    types["${manifestEntry.namespace}:${manifestEntry.entryId}"] = manifestEntry.type
                }
            }
            for (ref in refs) {
                // A reference to an entry missing from every staged namespace aborts the export.
                val type = types[ref.ref] ?: throw BackupAbort("unknown_entry")
                val allowed = if (ref.expected == "media-ref") {
                    type in MEDIA_TYPES
                } else {
                    type == ref.expected
                }
                if (!allowed) throw BackupAbort("unknown_entry")
            }
        }

        /**
         * The sort order keeps the manifest's entry list independent of the order in which items
         * were staged.
         */
        fun allEntries(): List<ManifestEntry> = staged.values.flatMap { it.entries }
            .sortedWith(compareBy({ it.namespace }, { it.entryId }, { it.type }))

        /** Reads one namespace's datasets, references and entries, staging included media whose hash matches. */
        private suspend fun loadImported(namespace: String) {
            // A namespace without an archive row cannot be part of the closure.
            val row = store.archive(namespace) ?: throw BackupAbort("unknown_entry")
            // The remote-only count stored with the row is carried over, because those files are
            // not re-scanned here.
            remoteOnly += row.remoteOnly
            val namespaceStage = StagedNamespace(namespace, row.originArchiveId)
            staged[namespace] = namespaceStage

            for (dataset in BackupFormat.DATASETS) {
                checkBudget()
                // A dataset whose file cannot be resolved or does not exist is skipped. The
                // namespace then contributes no lines to it.
                val file = files.datasetFile(namespace, dataset) ?: continue
                if (!file.isFile) continue
                // Limited like the other datasets, because the file is read whole.
                if (file.length() > limits.maxDatasetBytes) {
                    throw BackupAbort("limit_exceeded")
                }
                for (line in file.readText(Charsets.UTF_8).split('\n')) {
                    if (line.isEmpty()) continue
                    // Empty lines are dropped, so each kept line ends with exactly one '\n'.
                    namespaceStage.datasets.getOrPut(dataset) { StringBuilder() }.append(line).append('\n')
                }
            }

            val refFile = File(files.namespaceDir(namespace), "refs.tsv")
            if (refFile.isFile) {
                for (line in refFile.readText(Charsets.UTF_8).split('\n')) {
                    if (line.isEmpty()) continue
                    val fields = line.split('\t')
                    val ref = fields.getOrNull(0).orEmpty()
                    // A line without an expected type defaults to "media-ref".
                    if (ref.isNotEmpty()) refs.add(PendingRef(ref, fields.getOrNull(1) ?: "media-ref"))
                }
            }

            // Every stored row becomes a manifest entry. Only included media with a matching file
            // gets a path.
            for (entryRow in store.entries(namespace)) {
                var path: String? = null
                var availability = "excluded"
                if (entryRow.type in MEDIA_TYPES && mediaIncluded &&
                    entryRow.availability == "included" &&
                    entryRow.path != null
                ) {
                    val source = files.mediaFile(namespace, entryRow.path)
                    // A missing or altered local file leaves the entry excluded rather than
                    // failing the export.
                    if (source != null && source.isFile && hashOf(source) == entryRow.sha256) {
                        val staged = copyInto(source, entryRow.sha256)
                        mediaFiles[staged.path] = staged
                        path = staged.path
                        availability = "included"
                    }
                }
                // bytes and sha256 come from the row even when the file is excluded, so the
                // manifest still describes it.
                namespaceStage.entries.add(
                    ManifestEntry(
                        namespace = namespace,
                        entryId = entryRow.entryId,
                        type = entryRow.type,
                        logicalId = entryRow.logicalId,
                        bytes = entryRow.bytes,
                        sha256 = entryRow.sha256,
                        mediaPath = path,
                        availability = availability,
                    ),
                )
            }
        }

        /** Records one dataset line and its manifest entry. */
        private fun record(
            ns: StagedNamespace,
            dataset: String,
            type: String,
            namespace: String,
            entryId: String,
            logicalId: String,
            line: String,
        ) {
            // A record from another namespace is refused before anything is staged for it.
            if (namespace != ns.namespace) throw BackupAbort("malformed")
            entry(ns, type, entryId, logicalId, line)
            // The line is appended only after entry() accepts it, so a refused record leaves no
            // dataset text behind.
            ns.datasets.getOrPut(dataset) { StringBuilder() }.append(line).append('\n')
        }

        /** Records a nested object as an entry, using its canonical form. */
        private fun nested(namespace: StagedNamespace, type: String, entryId: String, logicalId: String, value: Any?) {
            entry(namespace, type, entryId, logicalId, canonicalNested(value))
        }

        private fun entry(ns: StagedNamespace, type: String, id: String, logical: String, text: String) {
            // The same id rule, text limit and duplicate check that scanRecord applies on import.
            if (!ENTRY_ID.matches(id)) throw BackupAbort("path_refused")
            if (text.toByteArray(Charsets.UTF_8).size > limits.maxTextFieldBytes) throw BackupAbort("limit_exceeded")
            if (!ns.seen.add(id)) throw BackupAbort("duplicate_entry")
            val bytes = text.toByteArray(Charsets.UTF_8)
            ns.entries += ManifestEntry(ns.namespace, id, type, logical, bytes.size.toLong(),
                BackupContentJson.recordSha256(text))
        }
        /**
         * Adds one media entry for a reference owned by this namespace. How it is staged depends
         * on availability and on mediaIncluded.
         */
        suspend fun media(ns: StagedNamespace, type: String, logicalId: String, ref: String,
                          availability: String = "included") {
                // A reference from another namespace is rejected by name,
                // before any key-shape validation.
                if (ref.substringBefore(':') != ns.namespace) throw BackupAbort("unknown_entry")
                val entryId = ref.substringAfter(':', "")
                if (!ENTRY_ID.matches(entryId)) throw BackupAbort("path_refused")
                // The first entry for an id wins, so a later reference to the same media adds
                // nothing.
                if (!ns.seen.add(entryId)) {
                    // An identical (namespace, id) was already staged:
                    // re-stage nothing.
                    return
                }
                if (availability == "remote_only" || availability == "unavailable") {
                    // Recorded with zero bytes, no digest and no path, and no lease is opened.
                    ns.entries += ManifestEntry(ns.namespace, entryId, type, logicalId, 0, "", null, "excluded")
                    return
                }
                // Any other availability needs a lease from the capture. Without one the export
                // stops.
                val lease = leases[ref] ?: throw BackupAbort("content_unavailable")
                if (mediaIncluded) {
                    val staged = copyInto(lease, ref)
                    ns.entries += ManifestEntry(ns.namespace, entryId, type, logicalId, staged.bytes, staged.sha256,
                        staged.path, "included")
                    mediaFiles[staged.path] = staged
                } else {
                    // Hash through the lease without writing bytes anywhere.
                    val sha = lease.sha256 ?: hashOf(lease)
                    // A negative lease size means the size is unknown. Without a copy there is no
                    // way to measure it, so the export stops.
                    if (lease.bytes < 0) throw BackupAbort("content_unavailable")
                    ns.entries += ManifestEntry(ns.namespace, entryId, type, logicalId, lease.bytes, sha, null,
                        "excluded")
                }
        }
        /**
         * Streams a lease into media-in, computing SHA-256 and CRC32 in one pass and stopping past
         * maxEntryBytes.
         */
        suspend fun copyInto(lease: BackupContentLease, ref: String): StagedMedia {
            val staged = File(inMedia, uuid())
            val sha = MessageDigest.getInstance("SHA-256")
            val crc = CRC32()
            var bytes = 0L
            lease.open().use { input ->
                FileOutputStream(staged).use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        checkBudget()
                        val read = input.read(buf)
                        if (read <= 0) break
                        bytes += read
                        if (bytes > limits.maxEntryBytes) throw BackupAbort("limit_exceeded")
                        sha.update(buf, 0, read); crc.update(buf, 0, read); output.write(buf, 0, read)
                    }
                    output.flush(); output.fd.sync()
                }
            }
            val shaHex = sha.digest().joinToString("") { "%02x".format(it) }
            // Compares against the lease's declared size when it is known (not negative) and
            // against its digest when present. A mismatch means the content changed under the
            // lease.
            if (lease.bytes >= 0 && lease.bytes != bytes) throw BackupAbort("content_unavailable")
            if (lease.sha256 != null && lease.sha256 != shaHex) throw BackupAbort("content_unavailable")
            // The archive path gets its own random name, separate from the staging file name.
            return StagedMedia(staged, "media/${uuid()}.bin", bytes, shaHex, crc.value)
        }
        /** Copies a File-backed media file into the session's staging
         *  directory, checking its SHA-256 against the expected one. */
        private fun copyInto(source: File, expectSha: String): StagedMedia {
            val staged = File(inMedia, uuid())
            val shaDigest = MessageDigest.getInstance("SHA-256")
            val crc = CRC32()
            var bytes = 0L
            source.inputStream().use { input ->
                FileOutputStream(staged).use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        checkBudget()
                        val read = input.read(buf)
                        if (read <= 0) break
                        bytes += read
                        if (bytes > limits.maxEntryBytes) throw BackupAbort("limit_exceeded")
                        shaDigest.update(buf, 0, read); crc.update(buf, 0, read); output.write(buf, 0, read)
                    }
                    output.flush(); output.fd.sync()
                }
            }
            val shaHex = shaDigest.digest().joinToString("") { "%02x".format(it) }
            // A local file that no longer matches its recorded digest stops the export.
            if (shaHex != expectSha) throw BackupAbort("checksum_mismatch")
            return StagedMedia(staged, "media/${uuid()}.bin", bytes, shaHex, crc.value)
        }

        /** SHA-256 of a lease's bytes, checking the budget before each read. */
        suspend fun hashOf(lease: BackupContentLease): String {
            // Used when media is excluded, so only a digest is needed and nothing is written to
            // disk.
            val md = MessageDigest.getInstance("SHA-256")
            lease.open().use {
                val buf = ByteArray(65536)
                while (true) {
                    checkBudget()
                    val n = it.read(buf)
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().joinToString("") { b -> "%02x".format(b) }
        }
    }

    // Result of record validation: the total and per-namespace remote-only counts, the accepted
    // lines by namespace and dataset path, and the first reference to each target per namespace.
    private class Records(
        val remoteOnly: Int,
        val remoteOnlyByNamespace: Map<String, Int>,
        val splits: Map<String, Map<String, List<String>>>,
        val refs: Map<String, List<Pair<String, String>>>,
    )

    // Signed totals for one talk message: its aus, its end chunk hashes and its chunks, checked
    // against the extracted audio.
    private class TalkAudioCheck(
        val namespace: String,
        val entryId: String,
        val aus: Int,
        val chunkHashes: List<String>,
        val chunks: List<ChunkCheck>,
    )

    // What scanRecord extracted from one line. mediaAvailability pairs a reference with its
    // declared availability.
    private class RecordScan(
        val refs: List<Pair<String, String>>,
        val remoteOnly: Int,
        val nested: List<NestedDescriptor> = emptyList(),
        val mediaAvailability: List<Pair<String, String>> = emptyList(),
        val talk: TalkSummary? = null,
        val voiceover: VoiceoverSummary? = null,
        val transcript: TranscriptSummary? = null,
        val keyIdentity: String? = null,
        val talkAudio: TalkAudioCheck? = null,
    )

    // Transcript provenance. ref is the source's "namespace:entryId". The chat fields and the
    // voice-over fields are compared only for their own source kind.
    private class TranscriptSummary(
        val sourceKind: String,
        val ref: String,
        val groupId: String?,
        val generation: Long?,
        val messageId: String?,
        val riderId: String?,
        val sessionId: String?,
        val runId: String?,
        val voiceoverId: String?,
    )
}
