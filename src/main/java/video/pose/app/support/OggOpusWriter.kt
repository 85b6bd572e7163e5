package video.pose.app.support

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import video.pose.app.chat.TalkOpus

/**
 * Ogg framing for one captured utterance: a single logical bitstream with
 * `OpusHead` on page 0, `OpusTags` on page 1, then the audio pages, EOS on the
 * closing page. Each packet advances the granule position by 960 samples,
 * starting from 0 (the packets already include the pre-skip samples).
 *
 * Packets are copied byte-for-byte; the Opus payload itself is never parsed.
 */
internal object OggOpusWriter {

    private const val SERIAL = 0x70_6F_73_65 // "pose"

    private const val PACKETS_PER_PAGE = 50

    private const val MAX_SEGMENTS = 255

    /**
     * Split the chunk wire format `[u16 BE length][bytes]…` back into the packet
     * list that was sealed into it. `null` names a chunk that does not describe
     * itself — the caller decides whether that is corruption or an upgrade.
     */
    fun packets(chunk: ByteArray): List<ByteArray>? {
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < chunk.size) {
            // A lone trailing byte cannot hold a length. An empty chunk yields an empty list, not
            // null.
            if (i + 2 > chunk.size) return null
            val n = ((chunk[i].toInt() and 0xFF) shl 8) or (chunk[i + 1].toInt() and 0xFF)
            i += 2
            // A zero length or a length past the end means the chunk is not in this format.
            if (n == 0 || i + n > chunk.size) return null
            out += chunk.copyOfRange(i, i + n)
            i += n
        }
        return out
    }

    fun write(preSkipSamples: Int, packets: List<ByteArray>): ByteArray {
        require(packets.isNotEmpty()) { "no packets" }
        val out = ByteArrayOutputStream()
        var sequence = 0

        // Both header pages carry granule 0; only the first is flagged BOS.
        out.write(page(BOS, 0, sequence++, listOf(TalkOpus.opusHead(preSkipSamples))))
        out.write(page(0, 0, sequence++, listOf(TAGS)))

        var granule = 0L
        var at = 0
        while (at < packets.size) {
            val batch = ArrayList<ByteArray>()
            var segments = 0
            while (at < packets.size && batch.size < PACKETS_PER_PAGE) {
                // Lacing needs one 255 per full block plus a final value under 255. A 510-byte
                // packet takes 2 + 1 = 3 segments, the last being 0.
                val needed = packets[at].size / 255 + 1
                if (segments + needed > MAX_SEGMENTS) break
                segments += needed
                batch += packets[at]
                at++
            }
            // A packet of 65025 bytes or more needs 256 segments; without this check the loop
            // would never advance.
            check(batch.isNotEmpty()) { "a packet does not fit one page" }
            // Granule marks the end of this page: a first page of 50 packets ends at 48000.
            granule += batch.size * 960L
            // Only the closing page carries EOS.
            val last = at == packets.size
            out.write(page(if (last) EOS else 0, granule, sequence++, batch))
        }
        return out.toByteArray()
    }

    private const val BOS = 0x02
    private const val EOS = 0x04

    private val TAGS = "OpusTags".encodeToByteArray() + le32(6) + "pose.v".encodeToByteArray() + le32(0)

    private fun page(type: Int, granule: Long, sequence: Int, packets: List<ByteArray>): ByteArray {
        val segments = ArrayList<Byte>()
        for (p in packets) {
            val full = p.size / 255
            repeat(full) { segments += 255.toByte() }
            segments += (p.size % 255).toByte()
        }
        val data = packets.sumOf { it.size }
        // 27 header bytes, one per segment, then the packet data.
        val page = ByteBuffer.allocate(27 + segments.size + data).order(ByteOrder.LITTLE_ENDIAN)
        page.put("OggS".encodeToByteArray()).put(0).put(type.toByte())
            .putLong(granule).putInt(SERIAL).putInt(sequence).putInt(0)
        page.put(segments.size.toByte())
        segments.forEach { page.put(it) }
        packets.forEach { page.put(it) }
        val bytes = page.array()
        val crc = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The checksum at offset 22 is computed over the page with that field still zero, then
        // written in place.
        crc.putInt(22, crc(bytes))
        return bytes
    }

    /** ogg-vorbis-style CRC: polynomial 0x04C11DB7, zero init, no reflection. */
    internal fun crc(page: ByteArray): Int {
        var crc = 0
        for (b in page) {
            crc = (crc shl 8) xor TABLE[((crc ushr 24) xor (b.toInt() and 0xFF)) and 0xFF]
        }
        return crc
    }

    private val TABLE = IntArray(256) { i ->
        var r = i shl 24
        // r < 0 tests the top bit before shifting, giving MSB-first division.
        repeat(8) { r = (r shl 1) xor if (r < 0) 0x04C11DB7 else 0 }
        r
    }

    private fun le32(v: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
}
