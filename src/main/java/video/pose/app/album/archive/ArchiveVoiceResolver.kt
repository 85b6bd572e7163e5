/*
 * Turns one archived voice talk entry into playable data by cross-checking the stored row against
 * its decoded envelope and end record, then reading each chunk asset from disk under size caps and
 * checking its digest and length-prefixed framing. prepare drives the whole path; readBounded does
 * the disk reads on the io dispatcher and reports through BoundedRead, and framedAus counts frames
 * per chunk. The admit callback is polled between steps and inside the read loop so a caller can
 * abandon the work as Stale. Mismatches return Missing or Corrupt with a short reason tag instead
 * of throwing.
 */
package video.pose.app.album.archive

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.TalkPlayer

/**
 * Resolves an archived voice talk entry into a [TalkPlayer.BacklogVoice]
 * ready for playback.
 */
class ArchiveVoiceResolver(
    private val port: ArchiveContentPort,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val limits: ArchiveVoiceLimits = ArchiveVoiceLimits(),
) {
    /**
     * All metadata checks run before any asset file is opened, so a bad row costs no disk reads.
     */
    suspend fun prepare(
        namespace: String,
        entryId: String,
        /** Checked before each step; returning false yields [ArchiveVoiceResult.Stale]. */
        admit: () -> Boolean = { true },
    ): ArchiveVoiceResult {
        if (!admit()) return ArchiveVoiceResult.Stale
        // If several rows share the entryId, only the first is used.
        val row = port.talk(namespace).firstOrNull { it.entryId == entryId }
            ?: return ArchiveVoiceResult.Missing("entry")
        if (row.kind != "voice") return ArchiveVoiceResult.Missing("kind")
        // Decode exceptions become null, so malformed JSON is reported as Corrupt rather than
        // thrown to the caller.
        val envelope = runCatching { ChatEnvelope.decodeEnvelope(row.envelope) }.getOrNull()
            ?: return ArchiveVoiceResult.Corrupt("envelope")
        if (envelope.kind != "voice" || envelope.id != row.logicalId) {
            return ArchiveVoiceResult.Corrupt("identity")
        }
        val signedVoice = envelope.voice ?: return ArchiveVoiceResult.Corrupt("voice")
        ChatEnvelope.validateVoice(signedVoice)?.let { return ArchiveVoiceResult.Corrupt(it) }
        val endJson = row.endJson ?: return ArchiveVoiceResult.Missing("end")
        val end = runCatching { ChatEnvelope.decodeEnd(endJson) }.getOrNull()
            ?: return ArchiveVoiceResult.Missing("end")
        if (end.id != row.logicalId || end.group != row.groupId || end.from != envelope.from) {
            return ArchiveVoiceResult.Corrupt("end_identity")
        }
        val voice = row.voice ?: return ArchiveVoiceResult.Corrupt("metadata")
        if (voice.chunks.size != end.chunks || voice.chunks.size > limits.maxChunks) {
            return ArchiveVoiceResult.Corrupt("chunks")
        }
        if (voice.sampleRateHz != signedVoice.rate || voice.channels != signedVoice.ch) {
            return ArchiveVoiceResult.Corrupt("shape")
        }
        if (voice.aus != end.aus) return ArchiveVoiceResult.Corrupt("aus")
        // A null signed pre-skip is compared as -1.
        if (signedVoice.codec == "opus" && voice.preSkip != (signedVoice.preSkipSamples ?: -1)) {
            return ArchiveVoiceResult.Corrupt("preSkip")
        }
        // Summed as Long so many large per-chunk counts cannot overflow; chunks with auCount 3 and
        // 4 must match an end.aus of 7.
        if (voice.chunks.sumOf { it.auCount.toLong() } != end.aus.toLong()) {
            return ArchiveVoiceResult.Corrupt("aus")
        }
        val durationMs = end.durationMs
        // The duration is only cross-checked when voiceDurationMs yields a value.
        ChatEnvelope.voiceDurationMs(signedVoice, end.aus)?.let {
            if (it != durationMs) return ArchiveVoiceResult.Corrupt("duration")
        }
        // After sorting, indices must be exactly 0..n-1: [0,2,1] passes, while [0,2] or [0,0]
        // fails at position 1.
        val ordered = voice.chunks.sortedBy { it.idx }
        ordered.forEachIndexed { expected, chunk ->
            if (chunk.idx != expected) return ArchiveVoiceResult.Corrupt("order")
        }
        // Hashes are matched by sorted position, so the list must have one entry per chunk.
        if (end.chunkHashes.size != ordered.size) return ArchiveVoiceResult.Corrupt("hashes")

        val puts = ArrayList<ByteArray>(ordered.size)
        var total = 0L
        ordered.forEachIndexed { index, chunk ->
            if (!admit()) return ArchiveVoiceResult.Stale
            // A null mediaRef means no stored asset and yields Missing, while a ref that fails to
            // parse yields Corrupt.
            val ref = archiveAssetRefOf(chunk.mediaRef, namespace)
                ?: return if (chunk.mediaRef == null) {
                    ArchiveVoiceResult.Missing("data_only")
                } else {
                    ArchiveVoiceResult.Corrupt("ref")
                }
            val file = port.assetFile(ref) ?: return ArchiveVoiceResult.Missing("asset")
            // The cap is the smaller of the per-chunk limit and the remaining total budget. For
            // example, with 9.5 MB already read, a 10 MB total and a 2 MB chunk cap, this chunk
            // may be at most 0.5 MB.
            val limit = min(limits.maxChunkBytes, limits.maxTotalBytes - total)
            if (limit <= 0L) return ArchiveVoiceResult.Corrupt("total_size")
            when (val read = readBounded(file, limit, admit)) {
                BoundedRead.Absent -> return ArchiveVoiceResult.Missing("asset")
                BoundedRead.Stale -> return ArchiveVoiceResult.Stale
                BoundedRead.TooLarge -> return ArchiveVoiceResult.Corrupt("chunk_size")
                is BoundedRead.Ok -> {
                    total += read.bytes.size
                    // The digest is checked against the end record's hash at the same sorted
                    // index.
                    if (ChatEnvelope.sha256Hex(read.bytes) != end.chunkHashes[index]) {
                        return ArchiveVoiceResult.Corrupt("digest")
                    }
                    val aus = framedAus(read.bytes) ?: return ArchiveVoiceResult.Corrupt("framing")
                    if (aus != chunk.auCount) return ArchiveVoiceResult.Corrupt("framing")
                    puts.add(read.bytes)
                }
            }
        }
        if (!admit()) return ArchiveVoiceResult.Stale
        // Holding a key only changes the signature label. Both outcomes are unverified.
        val keyHeld = port.talkKeys(namespace).any {
            it.deviceId == envelope.from && it.groupId == row.groupId
        }
        if (!admit()) return ArchiveVoiceResult.Stale
        val signature = if (keyHeld) {
            ArchiveVoiceSignature.UNVERIFIED_KEY_HELD
        } else {
            ArchiveVoiceSignature.UNVERIFIED_MISSING_KEY
        }
        // NUL separators keep namespace and entryId from running together into the same key.
        val playbackKey = "archive\u0000$namespace\u0000$entryId"
        return ArchiveVoiceResult.Ready(
            TalkPlayer.BacklogVoice(
                id = playbackKey,
                author = envelope.from,
                chunks = puts,
                voice = signedVoice,
                durationMs = durationMs,
            ),
            signature,
        )
    }

    /**
     * Exceptions other than cancellation are reported as Absent, so an unreadable file looks the
     * same as a missing one.
     */
    private suspend fun readBounded(
        file: File,
        limit: Long,
        admit: () -> Boolean,
    ): BoundedRead = try {
        withContext(io) {
            if (!file.isFile) return@withContext BoundedRead.Absent
            // The initial buffer is capped at 1 MiB and kept at least 1 byte, since the limit may
            // be tiny.
            val output = ByteArrayOutputStream(min(limit, 1024L * 1024L).toInt().coerceAtLeast(1))
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                var read = 0L
                while (true) {
                    coroutineContext.ensureActive()
                    // admit is polled before every 64 KiB block, so a long read can stop midway.
                    if (!admit()) return@withContext BoundedRead.Stale
                    val count = input.read(buffer)
                    if (count < 0) break
                    read += count
                    // The check runs before writing, so a file of exactly limit bytes is accepted
                    // and one byte more is rejected.
                    if (read > limit) return@withContext BoundedRead.TooLarge
                    output.write(buffer, 0, count)
                }
            }
            BoundedRead.Ok(output.toByteArray())
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation still propagates instead of being swallowed as Absent.
        throw cancelled
    } catch (e: Exception) {
        BoundedRead.Absent
    }

    private sealed interface BoundedRead {
        data object Absent : BoundedRead
        data object Stale : BoundedRead
        data object TooLarge : BoundedRead
        class Ok(val bytes: ByteArray) : BoundedRead
    }

    /**
     * Count `u16be length` frames. Return null for truncation or a
     * zero-length access unit.
     */
    private fun framedAus(bytes: ByteArray): Int? {
        var at = 0
        var count = 0
        while (at < bytes.size) {
            if (at + 2 > bytes.size) return null
            // Each frame is a big-endian 2-byte length plus payload. Bytes 00 03 followed by three
            // bytes give one frame, and 00 05 followed by three bytes gives null. An empty array
            // counts 0.
            val length = ((bytes[at].toInt() and 0xff) shl 8) or
                (bytes[at + 1].toInt() and 0xff)
            if (length == 0 || at + 2 + length > bytes.size) return null
            at += 2 + length
            count++
        }
        return count
    }
}
