package video.pose.app.media.live.rtmp

import video.pose.core.media.VideoCodecFamily

/**
 * Video tag payloads for the FLV container. RTMP message type 9 is the FLV video tag body.
 *
 * - Legacy ([HevcFlvMode.CODEC_ID_12]) uses CodecID 12 `[frame<<4|codec_id][avc_type][cts24]`
 *   with the `hvcC` record.
 * - Enhanced-RTMP ([HevcFlvMode.ENHANCED]) uses a FourCC header `[0x80|frame<<4|type][fourcc]`; types 0
 *   (sequence start), 1 (coded frames, +3 zero composition-time bytes), 2 (sequence end).
 *
 * H.264 rides the classic `[frame<<4|7][avc_type][cts24]` form in both modes.
 */
internal object FlvVideo {
    /**
     * Setting the top bit marks the enhanced header: the low nibble then holds a packet type, not
     * a CodecID, and a FourCC follows.
     */
    private const val EX_HEADER = 0x80
    private const val PACKET_SEQUENCE_START = 0
    private const val PACKET_CODED_FRAMES = 1
    private const val PACKET_SEQUENCE_END = 2
    private const val FRAME_KEY = 1
    private const val FRAME_INTER = 2

    /** Legacy CodecIDs. */
    const val CODEC_ID_AVC = 7
    const val CODEC_ID_HEVC_LEGACY = 12

    /** Enhanced-RTMP FourCC (ASCII "hvc1"). */
    const val FOURCC_HVC1 = 0x68766331

    /**
     * Resolves the FLV signalling for a codec, failing fast on AV1 rather than emitting undefined bytes.
     */
    class Signalling(
        val codec: VideoCodecFamily,
        val hevcMode: HevcFlvMode,
    ) {
        init {
            // AV1 is rejected at construction, so no method of an instance can ever build bytes
            // for it.
            require(codec != VideoCodecFamily.AV1) { "codec_unsupported_av1" }
        }

        /** Enhanced-RTMP applies only to HEVC; H.264 always uses CodecID 7. */
        val enhanced: Boolean get() = codec == VideoCodecFamily.HEVC && hevcMode == HevcFlvMode.ENHANCED
        /**
         * In enhanced mode HEVC still resolves to 12 here, but only legacy() reads this value.
         */
        private val legacyCodecId: Int
            get() = if (codec == VideoCodecFamily.H264) CODEC_ID_AVC else CODEC_ID_HEVC_LEGACY

        private fun fourCc(): ByteArray = ChunkWriter.u32(FOURCC_HVC1.toLong())

        /** The `videocodecid` value in onMetaData (FourCC in enhanced mode, else the CodecID). */
        val metadataCodecId: Int get() = if (enhanced) FOURCC_HVC1 else legacyCodecId

        /** The one-time config-record message body (the `hvcC`/`avcC` record). */
        fun sequenceStart(record: ByteArray): ByteArray =
            if (enhanced) {
                // For example, 0x80 | (1 << 4) | 0 gives 0x90, followed by the FourCC and the
                // record.
                byteArrayOf((EX_HEADER or (FRAME_KEY shl 4) or PACKET_SEQUENCE_START).toByte()) + fourCc() + record
            } else {
                legacy(FRAME_KEY, PACKET_SEQUENCE_START) + record
            }

        /** A coded-frames message body around a length-prefixed access unit. */
        fun codedFrame(
            key: Boolean,
            lengthPrefixed: ByteArray,
        ): ByteArray {
            val frame = if (key) FRAME_KEY else FRAME_INTER
            val header =
                if (enhanced) {
                    // Key frames give 0x91 (0x80 | 0x10 | 1) and inter frames give 0xA1 (0x80 |
                    // 0x20 | 1).
                    byteArrayOf((EX_HEADER or (frame shl 4) or PACKET_CODED_FRAMES).toByte()) +
                        fourCc() +
                        byteArrayOf(0, 0, 0) // zero 24-bit composition-time offset
                } else {
                    // The first byte is 0x17 or 0x27 for H.264 and 0x1C or 0x2C for legacy HEVC.
                    legacy(frame, PACKET_CODED_FRAMES) // [frame][CTS=0 x3]
                }
            // The access unit is appended unchanged. For HEVC, the hvcC from HevcConfigRecord
            // declares 4-byte NAL lengths, so the prefixes must be 4 bytes.
            return header + lengthPrefixed
        }

        /** The sequence-end message body. */
        fun sequenceEnd(): ByteArray = if (enhanced) byteArrayOf((EX_HEADER or (FRAME_KEY shl 4) or PACKET_SEQUENCE_END).toByte()) + fourCc() else legacy(FRAME_KEY, PACKET_SEQUENCE_END)

        /** The one-time config record: `hvcC` for HEVC (needs the VPS in addition to SPS/PPS), `avcC` for H.264. */
        fun configRecord(
            vps: ByteArray?,
            sps: ByteArray,
            pps: ByteArray,
        ): ByteArray =
            when (codec) {
                VideoCodecFamily.HEVC -> {
                    // The VPS is nullable only because H.264 has none; HEVC cannot build an hvcC
                    // without it.
                    require(vps != null) { "HEVC needs a VPS" }
                    HevcConfigRecord.build(vps, sps, pps)
                }
                VideoCodecFamily.H264 -> AvcConfigRecord.build(sps, pps)
                // This branch cannot be reached past the init check, but the when must list every
                // codec.
                VideoCodecFamily.AV1 -> throw IllegalArgumentException("codec_unsupported_av1")
            }

        /** Classic video tag header: `[frame<<4 | codec][avc_type][cts = 0]`. */
        private fun legacy(
            frame: Int,
            packetType: Int,
        ): ByteArray = byteArrayOf(((frame shl 4) or legacyCodecId).toByte(), packetType.toByte(), 0, 0, 0)
    }
}
