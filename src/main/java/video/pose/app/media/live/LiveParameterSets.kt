/*
 * Builds the codec parameter sets a live client needs from an init segment's sample entry.
 * fromInit locates the sample entry, fetches its hvcC or avcC child by type and hands those bytes
 * to the matching parser; AV1 is refused. Both parsers walk the configuration record with a moving
 * cursor, check every length against the array before reading, and keep only the first NAL of each
 * kind. Every malformed or missing input surfaces as IllegalArgumentException.
 */
package video.pose.app.media.live

import video.pose.app.media.Mp4Boxes
import video.pose.core.media.InitResult
import video.pose.core.media.VideoCodecFamily

/**
 * Codec parameter sets (VPS/SPS/PPS) extracted from the sample entry of an
 * init segment. HEVC ([fromHvcC]) and H.264 ([fromAvcC]) are supported; AV1
 * is refused explicitly via [fromInit].
 */
class LiveParameterSets(
    val codec: VideoCodecFamily,
    val vps: ByteArray?,   // null for H264
    val sps: ByteArray,
    val pps: ByteArray,
) {
    /**
     * Reports only the sizes of the parameter sets, not their contents.
     */
    override fun toString(): String =
        "LiveParameterSets($codec vps=${vps?.size} sps=${sps.size} pps=${pps.size})"

    companion object {
        /**
         * Bytes of fixed header in an HEVC decoder configuration record before the numOfArrays
         * byte.
         */
        private const val HVCC_ARRAYS_OFFSET = 22

        /** Extract from the init segment's sample entry by structure, never by
         *  byte scan, for every supported codec family. */
        fun fromInit(codec: VideoCodecFamily, init: InitResult): LiveParameterSets {
            val bytes = init.bytes
            // Failures from the box lookup are rethrown as IllegalArgumentException with an
            // "init:" prefix, so callers see one exception type.
            val entry = runCatching { Mp4Boxes.sampleEntry(bytes) }
                .getOrElse { throw IllegalArgumentException("init: ${it.message}") }
            fun child(type: String): ByteArray =
                runCatching { Mp4Boxes.sampleEntryChild(bytes, entry, type) }
                    .getOrElse { throw IllegalArgumentException("init: ${it.message}") }
            return when (codec) {
                VideoCodecFamily.HEVC -> fromHvcC(child("hvcC"))
                VideoCodecFamily.H264 -> fromAvcC(child("avcC"))
                VideoCodecFamily.AV1 -> throw IllegalArgumentException("codec_unsupported_av1")
            }
        }

        fun fromHvcC(c: ByteArray): LiveParameterSets {
            // Requires at least 23 bytes, so the numOfArrays byte at offset 22 can be read.
            if (c.size <= HVCC_ARRAYS_OFFSET)
                throw IllegalArgumentException("hvcC too short (${c.size})")
            var p = HVCC_ARRAYS_OFFSET
            val numArrays = u8(c, p++)
            val bucket = HashMap<Int, ByteArray>()
            repeat(numArrays) {
                if (p + 3 > c.size) throw IllegalArgumentException("hvcC array header truncated")
                // The low 6 bits of the array header are the NAL unit type; for example 0xA0 gives
                // 32, the VPS.
                val nalType = u8(c, p) and 0x3F
                val numNalus = u16(c, p + 1); p += 3
                repeat(numNalus) {
                    if (p + 2 > c.size) throw IllegalArgumentException("hvcC NAL length truncated")
                    val len = u16(c, p); p += 2
                    if (p + len > c.size) throw IllegalArgumentException("hvcC NAL truncated")
                    // When an array repeats a type or holds several NALs, only the first one seen
                    // is kept.
                    if (nalType !in bucket) bucket[nalType] = c.copyOfRange(p, p + len)
                    p += len
                }
            }
            // Types 32, 33 and 34 are HEVC VPS, SPS and PPS; a record lacking any of them is
            // rejected.
            return LiveParameterSets(
                codec = VideoCodecFamily.HEVC,
                vps = bucket[32] ?: throw IllegalArgumentException("hvcC has no VPS"),
                sps = bucket[33] ?: throw IllegalArgumentException("hvcC has no SPS"),
                pps = bucket[34] ?: throw IllegalArgumentException("hvcC has no PPS"),
            )
        }

        fun fromAvcC(c: ByteArray): LiveParameterSets {
            // Byte 5 holds the SPS count in its low 5 bits; for example 0xE1 gives 1.
            if (c.size < 7) throw IllegalArgumentException("avcC too short (${c.size})")
            var p = 5
            val numSps = u8(c, p++) and 0x1F
            var sps: ByteArray? = null
            repeat(numSps) {
                if (p + 2 > c.size) throw IllegalArgumentException("avcC SPS length truncated")
                val len = u16(c, p); p += 2
                if (p + len > c.size) throw IllegalArgumentException("avcC SPS truncated")
                if (sps == null) sps = c.copyOfRange(p, p + len)
                p += len
            }
            // After the SPS entries there must be at least one byte left for the PPS count.
            if (p >= c.size) throw IllegalArgumentException("avcC has no PPS count")
            val numPps = u8(c, p++)
            var pps: ByteArray? = null
            repeat(numPps) {
                if (p + 2 > c.size) throw IllegalArgumentException("avcC PPS length truncated")
                val len = u16(c, p); p += 2
                if (p + len > c.size) throw IllegalArgumentException("avcC PPS truncated")
                if (pps == null) pps = c.copyOfRange(p, p + len)
                p += len
            }
            return LiveParameterSets(
                codec = VideoCodecFamily.H264,
                vps = null,
                sps = sps ?: throw IllegalArgumentException("avcC has no SPS"),
                pps = pps ?: throw IllegalArgumentException("avcC has no PPS"),
            )
        }

        /**
         * Masks to 0..255 because Kotlin bytes are signed.
         */
        private fun u8(b: ByteArray, at: Int) = b[at].toInt() and 0xFF
        /**
         * Reads a big-endian 16-bit value, so NAL lengths range from 0 to 65535.
         */
        private fun u16(b: ByteArray, at: Int) = (u8(b, at) shl 8) or u8(b, at + 1)
    }
}
