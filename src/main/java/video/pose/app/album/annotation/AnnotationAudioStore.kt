package video.pose.app.album.annotation

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import video.pose.app.chat.ChatEnvelope
import video.pose.core.util.toHex

/**
 * Durably writes annotation audio to a `.part` file and, once its length and hash
 * are verified, promotes it to a `.ann` file.
 */
class AnnotationAudioStore(
    private val root: File,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val syncEveryMs: Long = SYNC_MS,
    private val sync: (FileOutputStream) -> Unit = { output ->
        output.flush()
        output.fd.sync()
    },
) {
    /** A verified, promoted annotation-audio file. */
    class Sealed(
        val file: File,
        val bytes: Long,
        val sha256: String,
        val parts: Int,
    )

    class Writer(
        private val part: File,
        private val target: File,
        private val wallMs: () -> Long,
        private val syncEveryMs: Long,
        private val sync: (FileOutputStream) -> Unit,
    ) {
        val partFile: File get() = part

        var sealFailure: String? = null
            private set
        private var finished = false
        private var begun = false
        private var sealing = false
        private var expectedSha256: String? = null
        /**
         * Covers the header and every accepted payload, so the seal-time re-read of the whole file
         * must hash to the same value.
         */
        private var digest = MessageDigest.getInstance("SHA-256")
        private var payloadBytes = 0L
        private var nextIdx = 0
        private var parts = 0
        private val accepted = HashMap<Int, String>()
        /**
         * The clock starts at construction, so the first throttled fsync comes no sooner than
         * syncEveryMs after opening.
         */
        private var lastSync = wallMs()
        private var sealed: Sealed? = null
        private var failure: String? = null
        /**
         * An open error is recorded rather than thrown; begin and append then return false.
         */
        private var out: FileOutputStream? = try {
            FileOutputStream(part)
        } catch (t: Throwable) {
            failure = "open: ${t.message ?: t.javaClass.simpleName}"
            null
        }

        fun begin(header: ByteArray): Boolean {
            if (finished || sealing || begun || failure != null || header.size != HEADER_BYTES) return false
            // Set before the write, so a failed header still counts as begun and cannot be
            // retried.
            begun = true
            return try {
                val output = out ?: return false
                output.write(header)
                digest.update(header)
                true
            } catch (t: Throwable) {
                failure = "header: ${t.message ?: t.javaClass.simpleName}"
                false
            }
        }

        /** Appends [idx] if not already durable. Duplicates must carry identical bytes. */
        fun append(idx: Int, auCount: Int, payload: ByteArray): Boolean {
            if (finished || sealing || !begun || failure != null) return false
            if (idx < 0 || auCount <= 0) return false
            // Payload is capped at MAX_CHUNK_BYTES - 2: 4094 bytes pass, 4095 fail.
            if (payload.isEmpty() || payload.size + 2 > MAX_CHUNK_BYTES) return false
            if (AnnotationAudioStore.framingAus(payload) != auCount) return false
            val sha = ChatEnvelope.sha256Hex(payload)
            // Checked before the order test, so resending an accepted index succeeds only with
            // identical bytes and writes nothing.
            accepted[idx]?.let { return it == sha }
            // Chunks must arrive gap-free from 0. The cap of 196608 counts payload only, not the
            // header.
            if (idx != nextIdx || payloadBytes + payload.size > MAX_TOTAL_BYTES) return false
            // Taken before writing, so truncating to it restores the last fully accepted chunk.
            val durablePhysicalBytes = HEADER_BYTES + payloadBytes
            return try {
                val output = out ?: return false
                output.write(payload)
                val now = wallMs()
                // Throttle the fsync barrier.
                if (now - lastSync >= syncEveryMs) { sync(output); lastSync = now }
                digest.update(payload)
                payloadBytes += payload.size
                parts++
                accepted[idx] = sha
                nextIdx = idx + 1
                true
            } catch (t: Throwable) {
                // This failure is permanent for begin and append, but seal does not check it and
                // can still promote the accepted prefix.
                failure = "write: ${t.message ?: t.javaClass.simpleName}"
                // Drop any partially written chunk.
                try { out?.channel?.truncate(durablePhysicalBytes) } catch (_: Throwable) {}
                false
            }
        }

        /**
         * Durably closes the written prefix and promotes it to the sealed path. A failure
         * is kept in [sealFailure] and sealing may be retried; a writer with no payload
         * deletes its `.part` instead.
         */
        fun seal(): Sealed? {
            sealed?.let { return it }
            if (finished) return null
            // From here begin and append refuse, and abort is ignored once payload exists.
            sealing = true
            sealFailure = null
            // Returns null with sealFailure left null, unlike a failed attempt.
            if (!begun) {
                finished = true
                try { out?.close() } catch (_: Throwable) {}
                out = null
                part.delete()
                return null
            }
            if (payloadBytes <= 0L) {
                finished = true
                try { out?.close() } catch (_: Throwable) {}
                out = null
                part.delete()
                return null
            }
            // digest() resets the digest, so the value is computed once and kept for retries.
            if (expectedSha256 == null) expectedSha256 = digest.digest().toHex()
            // Example: a 19-byte header plus 4000 payload bytes gives 4019.
            val expectedBytes = HEADER_BYTES + payloadBytes

            var outputToClose: FileOutputStream? = null
            try {
                if (!part.isFile) {
                    throw IllegalStateException("the original part is missing")
                }
                // A retry must close the original descriptor first. If an earlier attempt's
                // descriptor has already closed, reopen only to flush the durable prefix.
                val finalOutput = out ?: FileOutputStream(part, true)
                outputToClose = finalOutput
                out = null
                sync(finalOutput)
                finalOutput.close()
                outputToClose = null

                // Verify the committed length, then independently re-read and hash the prefix.
                if (!exactLength(part, expectedBytes)) {
                    throw IllegalStateException("the original prefix length could not be verified")
                }
                val verifiedSha256 = FileInputStream(part).use { input ->
                    val verify = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read > 0) verify.update(buffer, 0, read)
                    }
                    verify.digest().toHex()
                }
                // Refuse to promote bytes that no longer match what was appended.
                if (verifiedSha256 != expectedSha256) {
                    throw IllegalStateException("the original prefix changed")
                }
                // Never overwrites an existing sealed file.
                if (target.exists()) {
                    throw IllegalStateException("the sealed path already exists")
                }
                if (!part.renameTo(target)) {
                    throw IllegalStateException("the original could not be renamed")
                }
                // The byte count includes the header.
                val result = Sealed(target, expectedBytes, verifiedSha256, parts)
                sealed = result
                finished = true
                return result
            } catch (t: Throwable) {
                try { outputToClose?.close() } catch (_: Throwable) {}
                sealFailure = t.message ?: t.javaClass.simpleName
                return null
            }
        }

        private fun exactLength(part: File, expected: Long): Boolean {
            if (part.length() == expected) return true
            // A shorter file cannot be repaired. A longer one, such as a chunk whose truncate
            // failed, is cut back to the expected length.
            if (part.length() < expected) return false
            return try {
                FileOutputStream(part, true).use { output ->
                    output.channel.truncate(expected)
                    sync(output)
                }
                part.length() == expected
            } catch (_: Throwable) {
                false
            }
        }

        fun abort() {
            // Keeps the part of a failed seal that has payload, so seal can be retried.
            if (finished || (sealing && payloadBytes > 0L)) return
            finished = true
            val current = out
            out = null
            try { current?.close() } catch (_: Throwable) {}
            part.delete()
        }
    }

    /**
     * Creates a writer for [id]. Returns null if the root can't be created or a sealed
     * file or part for [id] already exists.
     */
    fun open(id: String): Writer? {
        if (!root.exists() && !root.mkdirs()) return null
        val target = File(root, "$id$SEALED_SUFFIX")
        // An id already used at either stage is refused.
        if (target.exists()) return null
        val part = File(root, "$id$PART_SUFFIX")
        if (part.exists()) return null
        return Writer(part, target, wallMs, syncEveryMs, sync)
    }

    companion object {
        const val PART_SUFFIX = ".part"
        const val SEALED_SUFFIX = ".ann"

        const val HEADER_BYTES = 19
        const val MAX_CHUNK_BYTES = 4096
        const val MAX_TOTAL_BYTES = 192 * 1024
        const val SYNC_MS = 2_000L

        /**
         * Counts the access units in [payload], each prefixed by a 2-byte big-endian length.
         * Returns -1 unless the payload is one or more complete, self-delimiting groups.
         */
        fun framingAus(payload: ByteArray): Int {
            var cursor = 0
            var aus = 0
            // Example: bytes 00 02 a b 00 01 c give 2 units. A trailing single byte leaves cursor
            // short of size, so the result is -1.
            while (cursor + 2 <= payload.size) {
                val length = ((payload[cursor].toInt() and 0xff) shl 8) or (payload[cursor + 1].toInt() and 0xff)
                cursor += 2
                // A zero length is rejected, so every unit carries at least one byte.
                if (length <= 0 || cursor + length > payload.size) return -1
                cursor += length
                aus++
            }
            return if (cursor == payload.size) aus else -1
        }
    }
}
