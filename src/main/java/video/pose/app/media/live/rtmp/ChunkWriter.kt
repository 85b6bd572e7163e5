package video.pose.app.media.live.rtmp

/**
 * RTMP chunk-stream framing for the SEND path (spec §5.3): any message body is
 * cut into chunks of the negotiated chunk size, the first with an fmt-0
 * header and every continuation with an fmt-3 header.
 *
 * Pure (no I/O): bytes in, chunk frames out.
 */
class ChunkWriter(var chunkSize: Int) {
    init {
        // The range is 1..0xFFFFFF.
        require(chunkSize in 1 until 0x0100_0000) { "chunk size $chunkSize" }
    }

    /**
     * Chunk frames for one message on [csid] (2..63 only, which fit the
     * one-byte basic header).
     */
    fun chunks(
        csid: Int,
        type: Int,
        streamId: Int,
        timestampMs: Long,
        payload: ByteArray,
    ): List<ByteArray> {
        require(csid in 2..63) { "csid $csid needs a one-byte basic header" }
        require(payload.size <= 0xFF_FF_FF) { "message too long (${payload.size})" }
        val ts = timestampMs and 0xFFFF_FFFFL
        // 0xFFFFFF is itself the extended marker, so a timestamp equal to it must also be sent
        // extended.
        val extended = ts >= 0x00FF_FFFF
        // Example: 300 bytes at chunkSize 128 gives 3 chunks, plus one spare slot.
        val out = ArrayList<ByteArray>((payload.size + chunkSize - 1) / chunkSize + 1)
        var offset = 0
        var first = true
        // The do-while makes an empty payload still produce one header-only chunk.
        do {
            val n = minOf(chunkSize, payload.size - offset)
            // An fmt 0 header is 1 + 3 timestamp + 3 length + 1 type + 4 stream id = 12 bytes.
            val header = ByteArray(
                (if (first) 12 else 1) + (if (extended) 4 else 0) + n,
            )
            var p = 0
            if (first) {
                // csid 2..63 fits the low six bits and leaves the top bits zero.
                header[p++] = csid.toByte()  // fmt 0 in the top two bits
                put24(header, p, if (extended) 0x00FF_FFFFL else ts); p += 3
                put24(header, p, payload.size.toLong()); p += 3
                header[p++] = type.toByte()
                header[p++] = streamId.toByte()  // message stream id is LE
                header[p++] = (streamId ushr 8).toByte()
                header[p++] = (streamId ushr 16).toByte()
                header[p++] = (streamId ushr 24).toByte()
            } else {
                header[p++] = (0xC0 or csid).toByte()  // fmt 3 continuation
            }
            // Every chunk repeats the extended timestamp, continuations included, which is what
            // ChunkReader reads for fmt 3.
            if (extended) { put32(header, p, ts); p += 4 }
            System.arraycopy(payload, offset, header, p, n)
            out += header
            offset += n
            first = false
        } while (offset < payload.size)
        return out
    }

    companion object {
        fun put24(b: ByteArray, at: Int, v: Long) {
            b[at] = (v ushr 16).toByte()
            b[at + 1] = (v ushr 8).toByte()
            b[at + 2] = v.toByte()
        }

        fun put32(b: ByteArray, at: Int, v: Long) {
            b[at] = (v ushr 24).toByte()
            b[at + 1] = (v ushr 16).toByte()
            b[at + 2] = (v ushr 8).toByte()
            b[at + 3] = v.toByte()
        }

        /** 4-byte big-endian encoding of [v]. */
        fun u32(v: Long): ByteArray = ByteArray(4).also { put32(it, 0, v) }
    }
}
