package video.pose.app.backup

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32

class BackupEngine(private val limits: BackupLimits) {

    private class BackupAbort(val reason: String) : Exception(reason)

    internal class StagedMedia(val file: File, val path: String, val bytes: Long, val sha256: String, val crc: Long)

    /** Collects the datasets and manifest entries staged for one namespace. */
    internal class StagedNamespace(val namespace: String, val originArchiveId: String?) {
        val datasets = LinkedHashMap<String, StringBuilder>()
        val entries = ArrayList<ManifestEntry>()
        val seen = HashSet<String>()
    }

    /** Stages namespace entries and media for export. */
    internal inner class ExportSession(
        private val mediaIncluded: Boolean,
        private val leases: Map<String, BackupContentLease>,
        private val mediaFiles: LinkedHashMap<String, StagedMedia>,
        private val inMedia: File) {
        private fun entry(ns: StagedNamespace, type: String, id: String, logical: String, text: String) {
            // The id shape is checked before it is recorded in seen, so a refused id never takes a
            // slot.
            if (!ENTRY_ID.matches(id)) throw BackupAbort("path_refused")
            // The limit counts UTF-8 bytes, not characters: "é" costs 2 bytes.
            if (text.toByteArray(Charsets.UTF_8).size > limits.maxTextFieldBytes) throw BackupAbort("limit_exceeded")
            // Text entries share seen with media, so a repeated id aborts here, while media()
            // returns quietly.
            if (!ns.seen.add(id)) throw BackupAbort("duplicate_entry")
            val bytes = text.toByteArray(Charsets.UTF_8)
            ns.entries += ManifestEntry(ns.namespace, id, type, logical, bytes.size.toLong(),
                BackupContentJson.recordSha256(text))
        }
        suspend fun media(ns: StagedNamespace, type: String, logical: String, content: String,
                          availability: String = "included") {
                // A reference from another namespace is rejected by name,
                // before any key-shape validation.
                if (content.substringBefore(':') != ns.namespace) throw BackupAbort("unknown_entry")
                val entryId = content.substringAfter(':', "")
                if (!ENTRY_ID.matches(entryId)) throw BackupAbort("path_refused")
                if (!ns.seen.add(entryId)) {
                    // An identical (namespace, id) was already staged:
                    // re-stage nothing.
                    return
                }
                // An excluded entry needs no lease and records size 0, an empty hash and no path.
                if (availability == "remote_only" || availability == "unavailable") {
                    ns.entries += ManifestEntry(ns.namespace, entryId, type, logical, 0, "", null, "excluded")
                    return
                }
                // Leases are keyed by the full "namespace:id" reference, not by the bare id.
                val lease = leases[content] ?: throw BackupAbort("content_unavailable")
                if (mediaIncluded) {
                    val staged = copyInto(lease, content)
                    ns.entries += ManifestEntry(ns.namespace, entryId, type, logical, staged.bytes, staged.sha256,
                        staged.path, "included")
                    mediaFiles[staged.path] = staged
                } else {
                    // Hash through the lease without writing bytes anywhere.
                    val sha = lease.sha256 ?: hashOf(lease)
                    // The manifest records lease.bytes, so an undeclared (negative) size is
                    // refused.
                    if (lease.bytes < 0) throw BackupAbort("content_unavailable")
                    ns.entries += ManifestEntry(ns.namespace, entryId, type, logical, lease.bytes, sha, null,
                        "excluded")
                }
        }
        suspend fun copyInto(lease: BackupContentLease, ref: String): StagedMedia {
            // The staged file name and the archive path come from two separate uuid() calls and
            // differ.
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
                        // A read of 0 is treated like end of stream (-1).
                        if (read <= 0) break
                        bytes += read
                        // The check runs before the write, so the chunk that crosses the limit is
                        // never written. With a 100000 limit, the second 65536-byte chunk (131072
                        // total) aborts.
                        if (bytes > limits.maxEntryBytes) throw BackupAbort("limit_exceeded")
                        sha.update(buf, 0, read); crc.update(buf, 0, read); output.write(buf, 0, read)
                    }
                    // Synced so the staged bytes are on disk before the manifest refers to them.
                    output.flush(); output.fd.sync()
                }
            }
            // Lowercase hex, 64 characters, which an expected hash must match exactly.
            val shaHex = sha.digest().joinToString("") { "%02x".format(it) }
            // A negative lease.bytes means no declared size, so only the hash is compared.
            if (lease.bytes >= 0 && lease.bytes != bytes) throw BackupAbort("content_unavailable")
            if (lease.sha256 != null && lease.sha256 != shaHex) throw BackupAbort("content_unavailable")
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
            if (shaHex != expectSha) throw BackupAbort("checksum_mismatch")
            return StagedMedia(staged, "media/${uuid()}.bin", bytes, shaHex, crc.value)
        }
    }

}
