package video.pose.app.backup

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.MarkDrawing
import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.VoiceoverTimeline

class BackupEngine(private val limits: BackupLimits) {

    private fun validateTalkAudio(extracted: Extract, checks: List<TalkAudioCheck>) {
        // Namespace and id are joined with a NUL so that pairs like ("a:b","c") and ("a","b:c")
        // map to different keys, as long as neither part contains a NUL.
        val byKey = extracted.manifest.entries.associateBy { "${it.namespace}\u0000${it.entryId}" }
        for (check in checks) {
            var total = 0
            // Hashes are matched by position after sorting by idx, not by the idx value itself. A
            // missing hash at that position skips only the hash check.
            check.chunks.sortedBy { it.idx }.forEachIndexed { index, chunk ->
                checkBudget()
                val ref = chunk.ref
                // The ref splits at its first colon. A ref with no colon looks up an empty entry
                // id.
                val entry = ref?.let { byKey["${it.substringBefore(':')}\u0000${it.substringAfter(':', "")}"] }
                if (ref != null && entry != null && entry.availability == "included" && entry.mediaPath != null) {
                    val file = extracted.raw[entry.mediaPath] ?: throw BackupAbort("checksum_mismatch")
                    // Checked before readBytes so a chunk over 1 MiB is never loaded into memory.
                    if (file.bytes > 1_048_576L) throw BackupAbort("limit_exceeded")
                    val bytes = file.file.readBytes()
                    val count = accessUnitCount(bytes) ?: throw BackupAbort("malformed")
                    if (count != chunk.auCount) throw BackupAbort("malformed")
                    total += count
                    val hash = check.chunkHashes.getOrNull(index)
                    if (hash != null && BackupContentJson.sha256(bytes) != hash) throw BackupAbort("checksum_mismatch")
                } else {
                    // Media that is absent or not included cannot be counted, so the declared
                    // auCount still feeds the total.
                    total += chunk.auCount
                }
            }
            if (total != check.aus) throw BackupAbort("malformed")
        }
    }

    /** Counts access units framed as a 2-byte big-endian length followed by that many bytes; null if the framing is broken. */
    private fun accessUnitCount(bytes: ByteArray): Int? {
        var at = 0
        var count = 0
        while (at < bytes.size) {
            if (at + 2 > bytes.size) return null
            // Bytes 00 03 a b c 00 01 d give two units. Empty input gives 0, not null.
            val length = ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
            at += 2
            // Zero-length units count as broken framing.
            if (length <= 0 || at + length > bytes.size) return null
            at += length
            count++
        }
        return count
    }

    private fun validateFrame(frame: FrameContent?): Boolean {
        if (frame == null) return true
        if (frame.rotation !in setOf(0, 90, 180, 270)) return false
        val crop = frame.crop ?: return true
        // Crop is in thousandths. Left 250 with width 750 reaches the edge exactly, and 251 with
        // 750 is refused.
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
        if (source.startTicks < 0L || source.timescale !in 1L..1_000_000L || source.durationUs <= 0L) return false
        val from = source.fromUs
        val to = source.toUs
        if (from != null && from < 0L) return false
        // && binds tighter than ||, so a given end must be non-negative and strictly after any
        // given start.
        return to == null || to >= 0L && (from == null || to > from)
    }

    private fun validateDrawing(text: String?): Boolean {
        if (text == null) return true
        val drawing = MarkDrawing.decode(text)
        return drawing != null && MarkDrawing.readable(drawing)
    }

    private fun validateTimeline(text: String): Boolean =
        text.toByteArray(Charsets.UTF_8).size <= limits.maxTextFieldBytes && VoiceoverTimeline.decode(text) != null

    private fun validateEventPrefix(text: String): Boolean {
        // The limit counts UTF-8 bytes, not characters.
        if (text.toByteArray(Charsets.UTF_8).size > limits.maxTextFieldBytes) return false
        val parsed = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return false
        if (parsed.isEmpty()) return false
        var previous = -1L
        parsed.forEachIndexed { index, element ->
            val event = runCatching { VoiceoverEvent.fromJson(element) }.getOrNull() ?: return false
            // Equal times are allowed. Only a step backwards fails.
            if (event.t < previous) return false
            previous = event.t
            // The first event must be an At marker at time zero.
            if (index == 0 && (event !is VoiceoverEvent.At || event.t != 0L)) return false
        }
        return true
    }

    private fun canonicalNested(value: Any?): String = when (value) {
        is ReviewAngleContent -> BackupContentJson.json.encodeToString(ReviewAngleContent.serializer(), value)
        is ReviewMarkContent -> BackupContentJson.json.encodeToString(ReviewMarkContent.serializer(), value)
        is TalkChunkContent -> BackupContentJson.json.encodeToString(TalkChunkContent.serializer(), value)
        is TalkAssetContent -> BackupContentJson.json.encodeToString(TalkAssetContent.serializer(), value)
        else -> throw BackupAbort("malformed")
    }

    /**
     * The recorded size and hash cover the canonical encoding, not the input text.
     */
    private fun nestedDescriptor(type: String, entryId: String, logicalId: String, value: Any?): NestedDescriptor {
        if (!ENTRY_ID.matches(entryId)) throw BackupAbort("path_refused")
        val line = canonicalNested(value)
        val bytes = line.toByteArray(Charsets.UTF_8)
        if (bytes.size > limits.maxTextFieldBytes) throw BackupAbort("limit_exceeded")
        return NestedDescriptor(entryId, type, logicalId, bytes.size.toLong(), BackupContentJson.recordSha256(line))
    }

    private fun stringField(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Quoted numbers are rejected, and so are unquoted values in stringField.
     */
    private fun longField(o: JsonObject, key: String): Long? =
        (o[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    private class BackupAbort(val reason: String) : Exception(reason)
    private class ChunkCheck(val idx: Int, val auCount: Int, val ref: String?)
    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )
    private class NestedDescriptor(
        val entryId: String,
        val type: String,
        val logicalId: String,
        val bytes: Long,
        val sha256: String,
    )
    private class RawFile(val file: File, val bytes: Long, val sha256: String)
}
