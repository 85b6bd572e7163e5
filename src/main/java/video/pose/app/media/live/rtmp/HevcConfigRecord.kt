package video.pose.app.media.live.rtmp

import java.io.ByteArrayOutputStream

/**
 * The `HEVCDecoderConfigurationRecord` (`hvcC`, ISO/IEC 14496-15) for the FLV HEVC path (H.264 uses
 * [AvcConfigRecord] instead). The profile/tier/level fields are read from the SPS so they always
 * match the stream the encoder was given. The three parameter sets get their own NAL array.
 */
object HevcConfigRecord {
    /** Profile/tier/level and geometry parsed from an SPS. */
    class SpsInfo(
        val profileSpace: Int,
        val tierFlag: Int,
        val profileIdc: Int,
        val compatibilityFlags: Long,
        val constraintFlags: Long,
        val levelIdc: Int,
        val chromaFormatIdc: Int,
        val bitDepthLumaMinus8: Int,
        val bitDepthChromaMinus8: Int,
        val width: Int,
        val height: Int,
    )

    fun build(
        vps: ByteArray,
        sps: ByteArray,
        pps: ByteArray,
    ): ByteArray {
        /**
         * The SPS is parsed before anything is written, so a bad SPS throws without producing a
         * partial record.
         */
        val s = parseSps(sps)
        val out = ByteArrayOutputStream()
        /**
         * configurationVersion is 1.
         */
        out.write(1)

        /**
         * For example, profile space 0, tier 0 and profileIdc 1 give the byte 0x01.
         */
        out.write((s.profileSpace shl 6) or (s.tierFlag shl 5) or s.profileIdc)
        /**
         * The 32 compatibility flags go out as 4 bytes, most significant first. The 48 constraint
         * bits below take 6 bytes.
         */
        for (i in 3 downTo 0) out.write((s.compatibilityFlags ushr (i * 8)).toInt() and 0xFF)
        for (i in 5 downTo 0) out.write((s.constraintFlags ushr (i * 8)).toInt() and 0xFF)
        out.write(s.levelIdc)

        // reserved bits + min_spatial_segmentation_idc (0)
        out.write(0xF0)
        /**
         * min_spatial_segmentation_idc is 12 bits: 0xF0 holds 4 reserved one-bits and its top 4
         * bits, and this byte holds the low 8.
         */
        out.write(0x00)
        out.write(0xFC) // reserved bits + parallelismType (2 bits, =0)

        /**
         * The reserved bits are ones. The value range checks in parseSps keep these fields within
         * 2 or 3 bits, so they never spill into the reserved bits.
         */
        out.write(0xFC or s.chromaFormatIdc)
        out.write(0xF8 or s.bitDepthLumaMinus8)
        out.write(0xF8 or s.bitDepthChromaMinus8)
        /**
         * avgFrameRate is 16 bits; 0 means unspecified.
         */
        out.write(0x00)
        out.write(0x00) // avgFrameRate

        // constantFrameRate, numTemporalLayers and temporalIdNested all 0;
        // lengthSizeMinusOne = 3 (4-byte NAL lengths).
        out.write(0x03)
        /**
         * This count must match the three entries in the loop below.
         */
        out.write(0x03) // numOfArrays

        /**
         * The NAL types are 32 for the VPS, 33 for the SPS and 34 for the PPS, written in that
         * order.
         */
        for ((type, nal) in listOf(32 to vps, 33 to sps, 34 to pps)) {
            out.write(0x80 or type) // array_completeness(1)=1, reserved=0, NAL_unit_type
            out.write(0x00)
            out.write(0x01) // numNalus (one per array)
            // write(Int) keeps only the low 8 bits, so these two lines give a big-endian 16-bit
            // length; for example, 300 becomes 0x01, 0x2C.
            out.write(nal.size ushr 8)
            out.write(nal.size)
            out.write(nal)
        }
        return out.toByteArray()
    }

    /** Parses `profile_tier_level`, chroma format, bit depths and the luma dimensions out of an SPS. */
    fun parseSps(sps: ByteArray): SpsInfo {
        // At least 4 bytes are required: the 2-byte NAL header plus two payload bytes.
        require(sps.size > 3) { "SPS too short" }
        // Drop the 2-byte NAL header and un-escape the emulation bytes, then walk the bits.
        val r = Bits(rbsp(sps, skip = 2))
        r.readBits(4) // sps_video_parameter_set_id
        // This is 3 bits (0..7) and sizes the sub-layer arrays and loops below.
        val maxSubLayersMinus1 = r.readBits(3)
        r.readBits(1) // sps_temporal_id_nesting_flag

        // profile_tier_level(1, maxSubLayersMinus1)
        val profileSpace = r.readBits(2)
        val tierFlag = r.readBits(1)
        val profileIdc = r.readBits(5)
        val compat = r.readBitsLong(32)
        val constraint = r.readBitsLong(48)
        val levelIdc = r.readBits(8)
        // All sub-layer present-flags come first, then the reserved padding, then the payloads, so
        // they must be collected before skipping.
        val subProfile = BooleanArray(maxSubLayersMinus1)
        val subLevel = BooleanArray(maxSubLayersMinus1)
        for (i in 0 until maxSubLayersMinus1) {
            subProfile[i] = r.readBits(1) == 1
            subLevel[i] = r.readBits(1) == 1
        }
        if (maxSubLayersMinus1 > 0) {
            // This pads the flag pairs out to 8 entries. With one sub-layer, 2 flag bits plus 7×2
            // reserved bits make 16 bits.
            for (i in maxSubLayersMinus1 until 8) r.readBits(2) // reserved_zero_2bits
        }
        for (i in 0 until maxSubLayersMinus1) {
            // 88 bits covers 2+1+5+32+48: space, tier, idc, compat and constraint flags.
            if (subProfile[i]) r.skip(88) // sub_layer profile_tier_level payload
            if (subLevel[i]) r.skip(8)
        }

        r.readExpGolomb() // sps_seq_parameter_set_id
        val chroma = r.readExpGolomb()
        // Only chroma format 3 carries separate_colour_plane_flag.
        if (chroma == 3) r.readBits(1) // separate_colour_plane_flag
        val width = r.readExpGolomb() // pic_width_in_luma_samples
        val height = r.readExpGolomb() // pic_height_in_luma_samples
        // The offsets are read and dropped, so width and height stay the coded sizes before
        // cropping.
        if (r.readBits(1) == 1) repeat(4) { r.readExpGolomb() } // conformance_window -> 4 offsets
        val depthLuma = r.readExpGolomb() // bit_depth_luma_minus8
        val depthChroma = r.readExpGolomb() // bit_depth_chroma_minus8
        // Reject an out-of-range field rather than writing a non-conforming hvcC.
        require(chroma in 0..3 && depthLuma in 0..7 && depthChroma in 0..7) { "SPS fields out of range" }
        return SpsInfo(profileSpace, tierFlag, profileIdc, compat, constraint, levelIdc, chroma, depthLuma, depthChroma, width, height)
    }

    /** NAL -> RBSP: drop the first [skip] bytes and the `0x03` emulation-prevention byte after two zeros. */
    fun rbsp(
        nal: ByteArray,
        skip: Int,
    ): ByteArray {
        val out = ByteArrayOutputStream(nal.size)
        var zeros = 0
        for (i in skip until nal.size) {
            val v = nal[i].toInt() and 0xFF
            // 00 00 03 becomes 00 00. Resetting the count keeps 00 00 03 00 00 03 correct.
            if (zeros >= 2 && v == 0x03) {
                zeros = 0
                continue
            }
            // This counts consecutive zero bytes since the last non-zero byte.
            zeros = if (v == 0) zeros + 1 else 0
            out.write(v)
        }
        return out.toByteArray()
    }

    /** MSB-first bit reader with Exp-Golomb support, over RBSP bytes. */
    private class Bits(private val b: ByteArray) {
        private var pos = 0 // bit position

        fun readBits(n: Int): Int = readBitsLong(n).toInt()

        fun readBitsLong(n: Int): Long {
            var v = 0L
            repeat(n) {
                // Reading past the end throws IllegalArgumentException instead of returning zero
                // bits.
                require(pos < b.size * 8) { "SPS truncated" }
                // For example, pos 10 reads byte 1 shifted right by 5, which is its third bit from
                // the top.
                val bit = (b[pos ushr 3].toInt() ushr (7 - (pos and 7))) and 1
                v = (v shl 1) or bit.toLong()
                pos++
            }
            return v
        }

        fun skip(n: Int) {
            pos += n
            // The check runs after moving, so skipping exactly to the end is allowed.
            require(pos <= b.size * 8) { "SPS truncated" }
        }

        fun readExpGolomb(): Int {
            var leadingZeros = 0
            while (readBits(1) == 0) {
                // More than 31 leading zeros is rejected. For example, bits 00111 give 2 zeros and
                // then 3 + 3 = 6.
                if (++leadingZeros >= 32) throw IllegalArgumentException("SPS exp-Golomb overflow")
            }
            return ((1L shl leadingZeros) - 1 + readBitsLong(leadingZeros)).toInt()
        }
    }
}
