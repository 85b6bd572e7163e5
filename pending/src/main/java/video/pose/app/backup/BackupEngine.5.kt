package video.pose.app.backup

import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow

class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val snapshot: BackupSnapshotPort,
    private val admission: BackupAdmission,
    private val nowMs: () -> Long,
    private val spaceAvailable: () -> Long,
    private val limits: BackupLimits = BackupLimits(),
) {
    private val _state = MutableStateFlow<BackupJobState>(BackupJobState.Idle)
    @Volatile private var cancelled = false

    private class BackupAbort(val reason: String) : Exception(reason)

    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )

    private class StagedNamespace(val namespace: String, val originArchiveId: String?) {
        val datasets = LinkedHashMap<String, StringBuilder>()
        val entries = ArrayList<ManifestEntry>()
        val seen = HashSet<String>()
    }

    private suspend fun exportLocked(
        request: BackupExportRequest,
        seedNamespace: String?,
    ): BackupExportResult {
        // Clears any cancel request from an earlier job so it cannot abort this one.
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
                    snapshot.capture(request.mediaIncluded)
                } catch (e: Throwable) {
                    return BackupExportResult.Refused("snapshot_failed")
                }
                // Admission is checked again because the capture can take time, and it may have
                // been withdrawn meanwhile.
                if (!admission.mayRun()) return BackupExportResult.Refused("capture_priority")
                session = ExportSession(jobDir, request.mediaIncluded, capture.leases)
                capturedAtMs = capture.capturedAtMs
                speechScope = capture.speechRequestScope
                val liveNamespace = snapshotNamespaceOf(capture)
                if (liveNamespace != null) {
                    session.stageLive(liveNamespace, capture)
                }
            } else {
                _state.value = BackupJobState.Running("export", "loading")
                // With no capture, the creation time is the time of this export.
                capturedAtMs = nowMs()
                speechScope = BackupSpeechRequestScope("archive-only")
                session = ExportSession(jobDir, request.mediaIncluded, emptyMap())
            }

            val container = uuid()
            // Closure: the seed namespace or, if requested, every imported archive, plus all referenced namespaces.
            val namespaces = linkedSetOf<String>().apply {
                // A seed namespace takes precedence, so imported archives are not added even when
                // requested.
                if (seedNamespace != null) add(seedNamespace)
                else if (request.includeImportedContent) store.archives().forEach { add(it.archiveId) }
                addAll(session.referencedNamespaces())
            }
            session.loadClosure(namespaces)

            session.validateRefs()

            // Cancellation is observed here, before any archive bytes are written.
            if (cancelled) return BackupExportResult.Cancelled

            val entries = session.allEntries()
            checkEntryLimits(entries)?.let { return BackupExportResult.Refused(it) }

            _state.value = BackupJobState.Running("export", "writing", 0, 0, 0, entries.size)
            // Each dataset text is the concatenation of that dataset across all staged namespaces.
            val datasetTexts = BackupFormat.DATASETS.associateWith { name ->
                session.staged.values.joinToString("") { it.datasets[name] ?: "" }
            }
            datasetTexts.values.forEach {
                // The limit applies to UTF-8 bytes, not characters.
                if (it.toByteArray(Charsets.UTF_8).size > limits.maxDatasetBytes) {
                    return BackupExportResult.Refused("limit_exceeded")
                }
            }

            val media = session.mediaFiles.values.toList()
            // The manifest is not counted here, because it is limited separately below.
            val totalBytes = datasetTexts.values.sumOf { it.toByteArray(Charsets.UTF_8).size.toLong() } +
                media.sumOf { it.bytes }
            if (totalBytes > limits.maxTotalBytes) {
                return BackupExportResult.Refused("limit_exceeded")
            }
            // Free space must cover three times the payload plus the reserve, for example 100 MB
            // of payload with a 50 MB reserve needs 350 MB.
            val needed = totalBytes * 3 + limits.reserveBytes
            if (spaceAvailable() < needed) {
                return BackupExportResult.Refused("no_space")
            }

            val counts = countsOf(entries, session.remoteOnly)
            val closureNamespaces = session.staged.keys
            val manifest = BackupManifest(
                containerId = container,
                createdAtMs = capturedAtMs,
                mediaIncluded = request.mediaIncluded,
                closureNamespaceIds = session.staged.values.mapNotNull { it.originArchiveId }.distinct(),
                counts = counts,
                namespaces = closureNamespaces.map { namespace ->
                    val rows = session.staged.getValue(namespace).entries.size
                    NamespaceContent(namespace, BackupContentJson.namespaceContentSha256(namespace, entries), rows)
                },
                files = filesOf(datasetTexts, media),
                entries = entries,
                speechRequestScope = speechScope,
            )
            val manifestBytes = BackupContentJson.encodeManifest(manifest).toByteArray(Charsets.UTF_8)
            if (manifestBytes.size > limits.maxManifestBytes) {
                return BackupExportResult.Refused("limit_exceeded")
            }
            // Write the archive, then read it back from the written file and check it.
            val staged = File(jobDir, "archive.zip")
            writeZip(staged, datasetTexts, media, manifestBytes)
            val archiveBytes = staged.length()

            val recheckDir = File(jobDir, "self-check").apply { mkdirs() }
            val recheck = extractZip(
                object : BackupImportSourcePort {
                    override fun open(): InputStream = staged.inputStream()
                },
                recheckDir,
            )
            validateExtracted(recheck)

            // The share file is promoted only after the written archive has been re-extracted and
            // validated, so a failed self-check never leaves a share file.
            files.promoteFile(staged, files.shareFile(container))
            _state.value = BackupJobState.Done("exported $container; speech=${speechScope.status}; reader=${speechScope.readerId ?: "none"}")
            BackupExportResult.Exported(
                containerId = container,
                namespaces = closureNamespaces.toList(),
                shareFile = files.shareFile(container),
                archiveBytes = archiveBytes,
                manifestSha256 = BackupContentJson.sha256(manifestBytes),
                counts = counts,
                speechRequestScope = speechScope,
            )
        } catch (error: BackupAbort) {
            // An abort with reason "cancelled" becomes Cancelled, and any other reason becomes a
            // refusal carrying that reason.
            if (error.reason == "cancelled") BackupExportResult.Cancelled else BackupExportResult.Refused(error.reason)
        } catch (e: IOException) {
            // Any IOException from staging, writing or rechecking becomes a source_unreadable
            // refusal, and other exceptions propagate.
            BackupExportResult.Refused("source_unreadable")
        } finally {
            // Runs on every exit, including early returns, so the staged zip and the self-check
            // extraction never outlive the job.
            files.deleteRecursively(jobDir)
            // Only a Running state is reset, so the Done state set on success stays visible.
            if (_state.value is BackupJobState.Running) _state.value = BackupJobState.Idle
        }
    }

    private class StagedMedia(
        val file: File,
        val path: String,
        val bytes: Long,
        val sha256: String,
        val crc: Long,
    )
}
