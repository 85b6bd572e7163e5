package video.pose.app.media.live.rtmp

import video.pose.core.media.VideoCodecFamily
import java.io.ByteArrayOutputStream

/**
 * Converts an Annex-B access unit (00 00 00 01 / 00 00 01 framed) into
 * length-prefixed NAL units (4-byte big-endian size + NAL), the framing FLV
 * video bodies and hvcC/avcC carry.
 */
internal object AnnexB {

    /**
     * Example: 00 00 00 01 67 AA 00 00 01 68 BB becomes 00 00 00 02 67 AA 00 00 00 02 68 BB. The
     * output capacity is a guess; the stream grows as needed.
     */
    fun toLengthPrefixed(au: ByteArray, codec: VideoCodecFamily): ByteArray {
        val out = ByteArrayOutputStream(au.size + 16)
        for ((start, end) in nalRanges(au)) {
            // Back-to-back start codes produce an empty range, which is skipped rather than
            // written with a zero length.
            if (end <= start) continue
            if (isAud(au[start], codec)) continue    // access unit delimiters are dropped
            val len = end - start
            out.write(len ushr 24); out.write(len ushr 16)
            out.write(len ushr 8); out.write(len)
            out.write(au, start, len)
        }
        return out.toByteArray()
    }

    /** (start, end) payload ranges of every NAL in an Annex-B byte stream; end is exclusive. */
    fun nalRanges(b: ByteArray): List<Pair<Int, Int>> {
        val starts = mutableListOf<Pair<Int, Int>>()  // (startCodeBegin, payloadStart)
        var i = 0
        // The last two bytes cannot begin a three-byte start code.
        while (i + 2 < b.size) {
            if (b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 1.toByte()) {
                // 4-byte code if the previous byte is also zero.
                val codeLen = if (i > 0 && b[i - 1] == 0.toByte()) 4 else 3
                // The first element is where the code begins, so the preceding NAL ends before the
                // extra zero of a four-byte code.
                starts.add(i - (codeLen - 3) to i + 3)
                i += 3
            } else {
                i++
            }
        }
        if (starts.isEmpty()) {
            // No start codes: the whole buffer is treated as one NAL.
            return if (b.isEmpty()) emptyList() else listOf(0 to b.size)
        }
        return starts.mapIndexed { idx, (_, payloadStart) ->
            val end = if (idx + 1 < starts.size) starts[idx + 1].first else b.size
            payloadStart to end
        }
    }

    private fun isAud(header: Byte, codec: VideoCodecFamily): Boolean = when (codec) {
        // The HEVC NAL type is in bits 1..6 of the first byte, and 35 is an AUD. The H.264 type is
        // in the low five bits, and 9 is an AUD. For AV1 nothing is dropped.
        VideoCodecFamily.HEVC -> ((header.toInt() ushr 1) and 0x3F) == 35
        VideoCodecFamily.H264 -> (header.toInt() and 0x1F) == 9
        VideoCodecFamily.AV1 -> false
    }
}
