package video.pose.app.backup

import java.io.File

internal class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val limits: BackupLimits = BackupLimits(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val spaceAvailable: () -> Long = { Long.MAX_VALUE },
) {
    // reason is the short refusal code, also used as the exception message.
    private class BackupAbort(val reason: String) : Exception(reason)

    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )

    private class RawFile(val file: File, val bytes: Long, val sha256: String)

    private class VerifiedStaging(val preview: BackupImportPreview, val token: BackupImportToken)

    /** Structural validation: exact manifest closure, scopes, counts, checksums. */
    private fun validateExtracted(extracted: Extract): Records {
        val manifest = extracted.manifest
        if (manifest.format != "pose-backup-v1") {
            throw BackupAbort("invalid_format")
        }
        if (manifest.formatVersion != 1) {
            throw BackupAbort("unsupported_version")
        }
        val declaredNamespaces = manifest.content.map { it.namespace }
        if (declaredNamespaces.isEmpty() || !declaredNamespaces.all(BackupFiles.UUID_V4::matches) ||
            declaredNamespaces.size != declaredNamespaces.toSet().size
        ) throw BackupAbort("malformed")
        if (manifest.entries.size > limits.maxEntries) throw BackupAbort("limit_exceeded")

        // Exact closure: every entry's namespace is declared, ids are safe, pairs are unique,
        // types are known (unknown types refused rather than silently dropped).
        val entryKeys = HashSet<String>()
        for (entry in manifest.entries) {
            if (!BackupFormat.knownType(entry.type)) throw BackupAbort("unknown_entry")
            if (entry.namespace !in declaredNamespaces) throw BackupAbort("unknown_entry")
            if (!ENTRY_ID.matches(entry.entryId)) throw BackupAbort("path_refused")
            // The NUL separator keeps the composite key unambiguous, so two different namespace/id
            // pairs never join into the same string.
            if (!entryKeys.add("${entry.namespace}\u0000${entry.entryId}")) throw BackupAbort("duplicate_entry")
        }

        // File list and the extracted files must match exactly (path, bytes, sha256):
        // a listed file with differing bytes, a missing listed file, or an unlisted extra
        // extracted file all refuse here.
        val listed = manifest.files.associateBy { it.path }
        /**
         * associateBy keeps only the last file per path, so a size drop means a duplicate path.
         * The key sets must also match exactly in both directions.
         */
        if (listed.size != manifest.files.size || listed.keys != extracted.raw.keys) {
            throw BackupAbort("checksum_mismatch")
        }
        for ((path, file) in listed) {
            val actual = extracted.raw.getValue(path)
            if (actual.bytes != file.bytes || actual.sha256 != file.sha256) {
                throw BackupAbort("checksum_mismatch")
            }
        }
        // Included media must reference a listed file whose bytes match the entry.
        for (entry in manifest.entries) {
            if (entry.type !in MEDIA_TYPES) continue
            // Excluded media must carry no path, and any availability other than included or
            // excluded is refused.
            if (entry.availability == "included") {
                val path = entry.mediaPath ?: throw BackupAbort("checksum_mismatch")
                val raw = extracted.raw[path] ?: throw BackupAbort("checksum_mismatch")
                if (raw.bytes != entry.bytes || raw.sha256 != entry.sha256) throw BackupAbort("checksum_mismatch")
            } else if (entry.availability != "excluded" ||
                entry.mediaPath != null
            ) throw BackupAbort("malformed")
        }

        // Per-scope digests and counts must match the entry list.
        for (content in manifest.content) {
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
            // A reader id appears exactly when the status is reader-scoped. For other statuses it
            // must be null, not merely blank.
            val invariantOk = statusOk && readerScoped == hasReaderId &&
                (readerScoped || scope.readerId == null)
            if (!invariantOk) throw BackupAbort("malformed")
        }

        val records = parseAndValidateRecords(extracted)
        /**
         * Counts depend on parsed records (remoteOnly), so this check runs only after record
         * parsing succeeds.
         */
        if (countsOf(manifest.entries, records.remoteOnly) != manifest.counts) {
            throw BackupAbort("checksum_mismatch")
        }
        return records
    }

    private suspend fun stageVerified(jobId: String, jobDir: File, extracted: Extract): VerifiedStaging {
        val manifest = extracted.manifest
        val records = validateExtracted(extracted)
        val namespaces = manifest.content.map { it.namespace }
        // A scope already in the store must hold the same content; otherwise the import conflicts.
        var alreadyImported = true
        // No early exit: every scope is checked, so a conflict in any scope throws even after a
        // missing scope has cleared alreadyImported. The flag stays true only if every scope
        // exists with an equal digest.
        for (scope in manifest.content) {
            val existing = store.archive(scope.namespace)
            when {
                existing == null -> alreadyImported = false
                existing.contentSha256 != scope.contentSha256 -> throw BackupAbort("conflict")
            }
        }
        val totalBytes = manifest.files.sumOf { it.bytes }
        if (totalBytes > limits.maxTotalBytes) throw BackupAbort("limit_exceeded")
        // Free space must cover twice the listed file bytes plus the reserve: 100 MB of files with
        // a 50 MB reserve needs 250 MB. The limit check above runs first, so the doubled sum is
        // bounded by maxTotalBytes.
        if (spaceAvailable() < 2 * totalBytes + limits.reserveBytes) throw BackupAbort("no_space")

        buildLayout(jobDir, extracted, records)
        // The digest covers the manifest bytes as read, tying the staged state and token to that
        // exact manifest.
        val manifestSha = BackupContentJson.sha256(extracted.manifestBytes)
        // The verified phase is recorded only after validation and layout both succeed.
        files.writeState(jobDir, BackupStagingState(
            jobId = jobId, direction = "import", archiveId = manifest.archiveId,
            manifestSha256 = manifestSha, committedNamespaces = namespaces,
            phase = "verified", updatedAtMs = nowMs(),
        ))
        val preview = BackupImportPreview(
            archiveId = manifest.archiveId, formatVersion = manifest.formatVersion,
            capturedAtMs = manifest.capturedAtMs, mediaIncluded = manifest.mediaIncluded,
            content = manifest.content, counts = manifest.counts,
            totalBytes = totalBytes, remoteOnlyCount = records.remoteOnly,
            pendingBytes = manifest.counts.pendingBytes, alreadyImported = alreadyImported,
            manifestSha256 = manifestSha,
        )
        return VerifiedStaging(preview, BackupImportToken(
            jobId = jobId, archiveId = manifest.archiveId, manifestSha256 = manifestSha,
            namespaces = namespaces, entryCount = manifest.entries.size,
            fileCount = manifest.files.size, totalBytes = totalBytes,
        ))
    }

}
