package video.pose.app.backup

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry

class BackupEngine(
    private val files: BackupFiles,
    private val admission: BackupAdmission,
    private val limits: BackupLimits,
) {
    private class PendingRef(val ref: String, val expected: String)

    private class StagedMedia(
        val file: File,
        val path: String,
        val bytes: Long,
        val sha256: String,
        val crc: Long,
    )

    private class StagedNamespace(
        val namespace: String,
        val originArchiveId: String?,
    ) {
        val datasets = LinkedHashMap<String, StringBuilder>()
        val entries = ArrayList<ManifestEntry>()
        val seen = HashSet<String>()
    }

    private class BackupAbort(val reason: String) : Exception(reason)

    /**
     * Volatile so the copy, hash and zip loops see a cancel set from another thread.
     */
    @Volatile
    private var cancelled = false

    // --- entry hashing + counts + zip write --------------------------------

    private suspend fun hashOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checked once per 64 KiB chunk, so a cancel or a capture request stops hashing
                // within one buffer.
                checkBudget()
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun uuid(): String = UUID.randomUUID().toString()

    private fun readRemoteOnly(namespaceDir: File): Int =
        File(namespaceDir, "remoteOnly.txt").takeIf { it.isFile }
            ?.readText()?.trim()?.toIntOrNull() ?: 0

    private fun readMediaIndex(namespaceDir: File): Map<String, String> {
        val index = File(namespaceDir, "media.tsv")
        if (!index.isFile) return emptyMap()
        // Dropping empty strings lets a trailing newline or blank lines pass.
        val lines = index.readText(Charsets.UTF_8).split('\n').filter { it.isNotEmpty() }
        val map = LinkedHashMap<String, String>(lines.size.coerceAtLeast(16))
        // A repeated key keeps its first position, but the later line's value wins.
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
                    // Checked before writing, so the chunk that crosses the limit is never
                    // written. With a 100-byte limit and a 150-byte source, the first 64 KiB read
                    // returns 150 and aborts with nothing copied.
                    if (copied > limits.maxEntryBytes) throw BackupAbort("limit_exceeded")
                    output.write(buffer, 0, read)
                }
                output.flush()
                // Forces the copied bytes to disk before the stream closes.
                output.fd.sync()
            }
        }
    }

    private fun recordsDatasetPresent(namespace: String, path: String): Boolean =
        files.datasetFile(namespace, path)?.let { it.isFile && it.length() > 0L } ?: false

    private fun checkBudget() {
        if (cancelled) throw BackupAbort("cancelled")
        // Capture always outranks backup reads.
        if (!admission.mayRun()) throw BackupAbort("capture_priority")
    }

    /**
     * Every limit reports the same reason, so the caller can't tell which was hit.
     */
    private fun checkEntryLimits(entries: List<ManifestEntry>): String? {
        if (entries.size > limits.maxEntries) return "limit_exceeded"
        if (entries.any { it.bytes > limits.maxEntryBytes }) return "limit_exceeded"
        if (entries.sumOf { it.bytes } > limits.maxTotalBytes) return "limit_exceeded"
        return null
    }

    private fun countOfType(entries: List<ManifestEntry>, type: String): Int =
        entries.count { it.type == type }

    private fun countsOf(entries: List<ManifestEntry>, remoteOnly: Int): BackupCounts {
        // Media entries without a mediaPath are counted as remote-only instead.
        val carried = entries.filter { it.type in MEDIA_TYPES && it.mediaPath != null }
        return BackupCounts(
            reviewClip = countOfType(entries, "review.clip"),
            reviewAngle = countOfType(entries, "review.angle"),
            reviewMark = countOfType(entries, "review.mark"),
            cue = countOfType(entries, "cue"),
            voiceover = countOfType(entries, "voiceover"),
            talkMessage = countOfType(entries, "talk.message"),
            talkKey = countOfType(entries, "talk.key"),
            pendingText = countOfType(entries, "pending.text"),
            pendingVoice = countOfType(entries, "pending.voice"),
            pendingReviewVoiceover = countOfType(entries, "pending.reviewVoiceover"),
            pendingImport = countOfType(entries, "pending.import"),
            pendingDemo = countOfType(entries, "pending.demo"),
            demo = countOfType(entries, "demo"),
            transcript = countOfType(entries, "transcript"),
            carriedMediaFiles = carried.size,
            carriedMediaBytes = carried.sumOf { it.bytes },
            remoteOnlyMedia = entries.count { it.type in MEDIA_TYPES } - carried.size,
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
        // Sorting by path makes the list order independent of map insertion order.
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
                // DEFLATED entries get their crc computed by the stream; the declared size is
                // still checked against the bytes written when the entry closes.
                entry.method = ZipEntry.DEFLATED
                entry.size = bytes.size.toLong()
                zip.putNextEntry(entry)
                zip.write(bytes)
                zip.closeEntry()
            }
            for (item in media) {
                checkBudget()
                val entry = ZipEntry(item.path)
                // STORED entries need size, compressedSize and crc set before putNextEntry, or
                // ZipOutputStream throws; closeEntry also throws if the bytes streamed from the
                // staged file no longer match that crc or size.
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
            // The manifest is the last entry, written only after every dataset and media entry has
            // gone in.
            val manifestEntry = ZipEntry("manifest.json")
            manifestEntry.method = ZipEntry.DEFLATED
            manifestEntry.size = manifestBytes.size.toLong()
            zip.putNextEntry(manifestEntry)
            zip.write(manifestBytes)
            zip.closeEntry()
        }
        // Runs after use has closed the stream, so the synced file includes the central directory.
        files.fsync(zipFile)
    }
    // --- export session ---------------------------------

    /** One job's streamed staging state. */
    private inner class ExportSession(
        val jobDir: File,
        val mediaIncluded: Boolean,
        private val leases: Map<String, BackupContentLease>,
    ) {
        val staged = LinkedHashMap<String, StagedNamespace>()
        val mediaFiles = LinkedHashMap<String, StagedMedia>()
        private val inMedia = File(jobDir, "media-in").apply { mkdirs() }
        val refs = ArrayList<PendingRef>()
        var remoteOnly = 0

    }

    private class ChunkCheck(val idx: Int, val auCount: Int, val ref: String?)

}
