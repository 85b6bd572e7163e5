/*
 * Turns a voice message's length-prefixed chunks into a playable file. accessUnits splits the
 * chunks into codec units, then export picks a container by codec: Ogg pages for opus, which needs
 * a pre-skip value, and ADTS frames for aac-lc. Any other codec, bad framing or a missing pre-skip
 * gives null rather than a partial file.
 */
package video.pose.app.chat.files

import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.TalkOpus
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ChatVoiceExport {

    class Exported(val extension: String, val mime: String, val bytes: ByteArray)

    /**
     * Each chunk is a run of units, each led by a two-byte big-endian length, so 00 03 a b c
     * yields one 3-byte unit. A truncated prefix, a zero length, an overrun or no units at all
     * gives null.
     */
    fun accessUnits(chunks: List<ByteArray>): List<ByteArray>? {
        val out = mutableListOf<ByteArray>()
        for (chunk in chunks) {
            var at = 0
            while (at < chunk.size) {
                if (at + 2 > chunk.size) return null
                val length = ((chunk[at].toInt() and 0xff) shl 8) or (chunk[at + 1].toInt() and 0xff)
                at += 2
                if (length == 0 || at + length > chunk.size) return null
                out += chunk.copyOfRange(at, at + length)
                at += length
            }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    fun export(voice: ChatEnvelope.Voice, chunks: List<ByteArray>): Exported? {
        val aus = accessUnits(chunks) ?: return null
        return when (voice.codec) {
            "opus" -> Exported("ogg", "audio/ogg", oggOpus(voice.preSkipSamples ?: return null, aus))
            "aac-lc" -> Exported("aac", "audio/aac", adts(voice.rate, voice.ch, aus))
            else -> null
        }
    }

    /**
     * Each unit gets a 7-byte ADTS header with no CRC. The rate must be listed in SAMPLE_RATES,
     * for example 48000 at index 3, or require throws.
     */
    fun adts(rate: Int, channels: Int, aus: List<ByteArray>): ByteArray {
        val rateIndex = SAMPLE_RATES.indexOf(rate)
        require(rateIndex >= 0) { "sample rate" }
        val out = ByteArrayOutputStream()
        for (au in aus) {
            val length = au.size + 7
            // The frame length is 13 bits and includes the header. A 300-byte unit gives 307,
            // written as 307 shr 11 = 0, then 307 shr 3 = 38, then the low bits 3 in the top of
            // the sixth byte.
            require(length < 8192)
            out.write(0xff)
            out.write(0xf1)
            out.write((1 shl 6) or (rateIndex shl 2) or (channels shr 2))
            out.write(((channels and 3) shl 6) or (length shr 11))
            out.write((length shr 3) and 0xff)
            out.write(((length and 7) shl 5) or 0x1f)
            out.write(0xfc)
            out.write(au)
        }
        return out.toByteArray()
    }

    fun oggOpus(preSkip: Int, aus: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        var sequence = 0
        // The stream opens with the TalkOpus.opusHead packet on a page flagged as the beginning of
        // the stream, then an OpusTags page with an empty comment list, both at granule 0.
        out.write(page(2, 0L, sequence++, listOf(TalkOpus.opusHead(preSkip))))
        val vendor = "voice.example".toByteArray()
        val comment = ByteBuffer.allocate(8 + 4 + vendor.size + 4).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(0).array()
        out.write(page(0, 0L, sequence++, listOf(comment)))
        // Granule counts decoded samples through each page end, from 0 (the packets already
        // include the preSkip samples); unknown packets count 960.
        // With 50 packets of 960, the first audio page ends at 48000.
        var granule = 0L
        val groups = aus.chunked(PACKETS_PER_PAGE)
        for ((index, group) in groups.withIndex()) {
            granule += group.sumOf { TalkOpus.packetSamples(it) ?: TalkOpus.SAMPLES_PER_PACKET }.toLong()
            // Flag 4 marks the last audio page as the end of the stream.
            out.write(page(if (index == groups.lastIndex) 4 else 0, granule, sequence++, group))
        }
        return out.toByteArray()
    }

    /**
     * Lacing writes 255 for each full segment and then the remainder, so a 255-byte packet needs
     * 255 and 0. More than 255 segments on one page makes require throw.
     */
    private fun page(flags: Int, granule: Long, sequence: Int, packets: List<ByteArray>): ByteArray {
        val lacing = ByteArrayOutputStream()
        for (packet in packets) {
            var left = packet.size
            while (left >= 255) {
                lacing.write(255)
                left -= 255
            }
            lacing.write(left)
        }
        val table = lacing.toByteArray()
        require(table.size <= 255) { "too many segments for one page" }
        val body = ByteArrayOutputStream().also { output -> packets.forEach { output.write(it) } }.toByteArray()
        val header = ByteBuffer.allocate(27 + table.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("OggS".toByteArray()).put(0).put(flags.toByte())
            .putLong(granule).putInt(SERIAL).putInt(sequence).putInt(0)
            .put(table.size.toByte()).put(table).array()
        val page = header + body
        // The checksum field at offset 22 is still zero when the CRC runs over the whole page, and
        // the result is then stored there little-endian.
        ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc(page))
        return page
    }

    /**
     * This is an unreflected, table-driven CRC that starts from 0 with no final xor, as Ogg pages
     * require.
     */
    internal fun crc(bytes: ByteArray): Int {
        var c = 0
        for (byte in bytes) {
            c = (c shl 8) xor CRC_TABLE[((c ushr 24) xor (byte.toInt() and 0xff)) and 0xff]
        }
        return c
    }

    private const val PACKETS_PER_PAGE = 50
    private const val SERIAL = 0x504F5345
    private val SAMPLE_RATES = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350,
    )
    private val CRC_TABLE: IntArray = IntArray(256).also { table ->
        for (index in 0 until 256) {
            var value = index shl 24
            repeat(8) { value = if (value and Integer.MIN_VALUE != 0) (value shl 1) xor 0x04C11DB7 else value shl 1 }
            table[index] = value
        }
    }
}
