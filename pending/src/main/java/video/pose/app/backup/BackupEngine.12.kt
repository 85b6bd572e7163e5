package video.pose.app.backup

import java.io.File
import kotlin.io.readBytes

// This file shows part of the BackupEngine class: the step that checks a staged backup
// against its manifest and then commits its namespaces, media and archive rows to the store.
// The members below are declared in other parts of the class and are used here:
//   private fun readRemoteOnly(namespaceDir: File): Int
//   private fun readMediaIndex(namespaceDir: File): Map<String, String>
//   private fun recordsDatasetPresent(namespace: String, path: String): Boolean
//   private fun copyBounded(source: File, target: File)
//   private suspend fun hashOf(file: File): String
//   private fun uuid(): String
//   private fun checkBudget()
class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val nowMs: () -> Long,
    private val spaceAvailable: () -> Long,
    private val limits: BackupLimits,
) {
    private class BackupAbort(val reason: String) : Exception(reason)

    /**
     * Re-checks the staged job against the token before anything is moved, so a job changed since
     * the token was issued is refused as token_stale.
     */
    private suspend fun commitVerified(jobDir: File, token: BackupImportToken): BackupImportResult {
        val manifestRaw = File(jobDir, "raw/manifest.json")
        if (!manifestRaw.isFile) return BackupImportResult.Refused("token_stale")
        val manifestBytes = manifestRaw.readBytes()
        /**
         * The manifest bytes must hash to the value captured in the token. Decoding happens only
         * after this check.
         */
        if (BackupContentJson.sha256(manifestBytes) != token.manifestSha256) {
            return BackupImportResult.Refused("token_stale")
        }
        val manifest = try {
            BackupContentJson.decodeManifest(manifestBytes.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return BackupImportResult.Refused("token_stale")
        }
        /**
         * The namespace list must match the token in both content and order, not just as a set.
         */
        if (manifest.archiveId != token.archiveId ||
            manifest.content.map { it.namespace } != token.namespaces
        ) return BackupImportResult.Refused("token_stale")

        for (file in manifest.files) {
            // The manifest is skipped because it cannot list its own hash. It was already checked
            // against the token above.
            val path = if (file.path == "manifest.json") null else File(jobDir, "raw/${file.path}")
            if (path == null) continue
            // Every other listed file must exist and match both its hash and its byte length, or
            // the whole import is refused.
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
        for (content in manifest.content) {
            val ns = content.namespace
            val current = store.archive(ns)
            checkBudget()
            if (current == null) {
                // promote staged ns dir into place.
                val staged = File(File(jobDir, "ns"), ns)
                val target = files.namespaceDir(ns) ?: throw BackupAbort("path_refused")
                // A namespace directory with no archive row is not overwritten. The abort is
                // thrown rather than returned as a refusal.
                if (target.exists()) throw BackupAbort("conflict")
                files.promoteDir(staged, target)
                val entries = manifest.entries.filter { it.namespace == ns }
                val media = readMediaIndex(target)
                for (entry in entries) {
                    // The path stays null unless the entry declares media and the staged media
                    // index has a file for its entryId.
                    val path = entry.mediaPath?.let { media[entry.entryId]?.let { f -> "media/$f" } }
                    val isMedia = entry.type in MEDIA_TYPES
                    newEntries.add(
                        BackupEntryRow(ns, entry.entryId, entry.type, entry.logicalId, path,
                            entry.bytes, entry.sha256, isMedia, if (isMedia) entry.availability else "included"),
                    )
                }
                val mediaCount = entries.count { it.mediaPath != null }
                // Records datasets present on disk are counted into mediaCount alongside the media
                // entries.
                val datasets = BackupFormat.DATASETS.count { recordsDatasetPresent(ns, it) }
                newArchives.add(
                    BackupArchiveRow(
                        namespace = ns, formatId = "pose-backup-v1", formatVersion = manifest.formatVersion,
                        capturedAtMs = manifest.capturedAtMs, importedAtMs = now,
                        mediaIncluded = manifest.mediaIncluded, entryCount = entries.size,
                        mediaCount = mediaCount + datasets, bytesTotal = entries.sumOf { it.bytes },
                        remoteOnlyMediaCount = readRemoteOnly(target),
                        pendingBytes = entries.filter { it.type.startsWith("pending.") }.sumOf { it.bytes },
                        manifestSha256 = token.manifestSha256, contentSha256 = content.contentSha256,
                        lastArchiveId = token.archiveId,
                    ),
                )
                namespacesDone.add(ns)
            } else {
                // An existing namespace is accepted only when its content hash is identical.
                // Otherwise it is a conflict.
                if (current.contentSha256 != content.contentSha256) {
                    throw BackupAbort("conflict")
                }
                // content identical: only restore media whose local copy is missing or differs,
                // from the verified staged file.
                val staged = File(File(jobDir, "ns"), ns)
                val stagedIndex = readMediaIndex(staged)
                val candidates = store.entries(ns).mapNotNull { row ->
                    if (!row.media) return@mapNotNull null
                    val entry = manifest.entries.firstOrNull { it.namespace == ns && it.entryId == row.entryId }
                        ?: return@mapNotNull null
                    // A row is only a candidate when the manifest marks the entry included and its
                    // hash matches the stored row.
                    if (entry.availability != "included" || entry.sha256 != row.sha256) return@mapNotNull null
                    val file = stagedIndex[entry.entryId]?.let { File(File(staged, "media"), it) }
                        ?: return@mapNotNull null
                    if (!file.isFile) return@mapNotNull null
                    // local file present with the same hash -> skip.
                    val localPath = row.path?.let { files.mediaFile(ns, it) }
                    if (localPath != null && localPath.isFile && hashOf(localPath) == row.sha256) return@mapNotNull null
                    Pair(row, file)
                }
                // Space is checked per namespace before any copy. For example, rows of 40 and 60
                // bytes with a reserve of 100 need at least 200 bytes free.
                if (candidates.isNotEmpty() &&
                    spaceAvailable() < candidates.sumOf { it.first.bytes } + limits.reserveBytes
                ) {
                    return BackupImportResult.Refused("no_space")
                }
                for ((row, file) in candidates) {
                    val target = File(files.namespaceDir(ns), "media").also { it.mkdirs() }
                    // A fresh random name keeps the copy from overwriting an existing media file.
                    val name = "${uuid()}.bin"
                    val dest = File(target, name)
                    copyBounded(file, dest)
                    // The file is flushed before its row is committed, so the stored path points
                    // at durable data.
                    files.fsync(dest)
                    mediaUpdates.add(
                        row.copy(path = "media/$name", availability = "included"),
                    )
                    // A row that was already included but whose local file was missing or
                    // different counts as repaired. Any other row counts as newly added.
                    if (row.availability == "included") repaired++ else added++
                }
                namespacesDone.add(ns)
            }
        }

        /**
         * All rows from every namespace are committed in one call, after all files are in place.
         */
        store.commitContainer(newArchives, newEntries, mediaUpdates)
        val nsSummary = BackupImportResult.Imported(
            namespaces = namespacesDone,
            counts = manifest.counts,
            alreadyExisted = newArchives.isEmpty() && mediaUpdates.isEmpty(),
            availableMediaAdded = added,
            availableMediaRepaired = repaired,
        )
        // staging tombstone + cleanup; best effort.
        runCatching {
            // The committed state is written before deletion. Failures here are ignored because
            // the store commit has already happened.
            files.writeState(
                jobDir,
                BackupStagingState(token.jobId, "import", token.archiveId, token.manifestSha256,
                    token.namespaces, "committed", now),
            )
            files.deleteRecursively(jobDir)
        }
        return nsSummary
    }

    private companion object {
        private val MEDIA_TYPES: Set<String> = setOf(
            BackupFormat.ENTRY_TRAINING_VIDEO,
            BackupFormat.ENTRY_TRAINING_CLIP,
            BackupFormat.ENTRY_REFERENCE_VIDEO,
        )
    }
}
