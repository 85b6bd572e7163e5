package video.pose.app.media.live.rtmp

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * RTMP chunk-stream receiver (spec §5.3). Reassembles messages from chunks.
 * The declared message length, the bytes held in partial messages and the
 * number of chunk streams are capped so a corrupt header cannot make it
 * allocate unbounded memory.
 */
internal class ChunkReader(
    private val input: InputStream,
    private val maxMessageBytes: Int = MAX_MESSAGE,
    private val maxReassemblyBytes: Long = DEFAULT_MAX_REASSEMBLY_BYTES,
    private val maxChunkStreams: Int = DEFAULT_MAX_CHUNK_STREAMS,
) {
    /**
     * Starts at the RTMP default of 128. It is a public var so a new size takes effect from the
     * next chunk read.
     */
    var chunkSize: Int = 128
    var bytesRead: Long = 0
        private set

    /** Per-csid partial-message state. */
    private class State {
        var timestamp = 0L; var delta = 0L; var length = 0
        var type = 0; var streamId = 0; var extended = false
        var buffer: ByteArray? = null
        var filled = 0
    }

    private val states = HashMap<Int, State>()

    /** Blocks until one full message is assembled. Throws EOFException at stream end. */
    fun read(): RtmpMessage {
        while (true) {
            val first = readU8()
            val fmt = first ushr 6
            var csid = first and 0x3F
            when (csid) {
                // csid 0 and 1 select the two- and three-byte forms, and the three-byte form is
                // low byte first. Example: 1, 0x10, 0x02 gives 64 + 16 + 512 = 592.
                0 -> csid = 64 + readU8()
                1 -> csid = 64 + readU8() + (readU8() shl 8)
            }
            val s = states.getOrPut(csid) {
                // The cap counts every csid ever seen, because entries are never removed; only
                // their buffers are discarded.
                if (states.size >= maxChunkStreams) {
                    throw IOException("rtmp chunk streams over $maxChunkStreams")
                }
                State()
            }

            // A new message starts with any fmt 0/1/2 header, or with an fmt 3
            // header while no message is in flight.
            if (fmt != 3) discard(s)  // a new header drops any partial message
            // This must be read after the discard, so fmt 0/1/2 always begin a new message.
            val newMessage = s.buffer == null

            when (fmt) {
                0 -> {
                    val ts = readU24()
                    s.length = readU24().toInt()
                    s.type = readU8()
                    s.streamId = readU32le()
                    // 0xFFFFFF marks an extended four-byte timestamp. The flag is kept because
                    // later fmt 3 chunks on this csid also carry the four extra bytes.
                    s.extended = ts == 0xFF_FF_FFL
                    val value = if (s.extended) readU32() else ts
                    s.timestamp = value
                    s.delta = value
                }
                1, 2 -> {
                    val d = readU24()
                    if (fmt == 1) { s.length = readU24().toInt(); s.type = readU8() }
                    s.extended = d == 0xFF_FF_FFL
                    val delta = if (s.extended) readU32() else d
                    s.delta = delta
                    // Timestamps wrap at 32 bits, so 0xFFFFFFF0 + 0x20 gives 0x10.
                    s.timestamp = (s.timestamp + delta) and 0xFFFF_FFFFL
                }
                else -> {
                    // The extended field is consumed on every fmt 3 chunk to stay aligned, but
                    // only a chunk that starts a message advances the timestamp.
                    val ext = if (s.extended) readU32() else null
                    if (newMessage) {
                        // An fmt 3 message header reuses the last delta, so evenly spaced messages
                        // keep advancing.
                        val delta = ext ?: s.delta
                        s.delta = delta
                        s.timestamp = (s.timestamp + delta) and 0xFFFF_FFFFL
                    }
                }
            }

            if (newMessage) {
                if (s.length < 0 || s.length > maxMessageBytes) {
                    throw IOException("rtmp message too long (${s.length})")
                }
                // Never hold more than the configured cap of in-flight bytes
                // across all chunk streams.
                if (pendingReassemblyBytes + s.length > maxReassemblyBytes) {
                    throw IOException(
                        "rtmp reassembly over $maxReassemblyBytes bytes",
                    )
                }
                s.buffer = ByteArray(s.length)
                s.filled = 0
                pendingReassemblyBytes += s.length
            }
            val buf = s.buffer!!
            // Example: a 300-byte message with chunkSize 128 arrives as 128, 128 and 44 bytes.
            val n = minOf(chunkSize, buf.size - s.filled)
            readFully(buf, s.filled, n)
            s.filled += n
            if (s.filled == buf.size) {
                // The budget is released before the buffer is handed to the caller.
                discard(s)
                // Abort message (type 2): drop the partial message on the named csid.
                if (s.type == 2 && buf.size >= 4) {
                    // The top bit is masked off. The abort message itself is still returned to the
                    // caller.
                    abort((buf.readU32Be() and 0x7FFF_FFFFL).toInt())
                }
                return RtmpMessage(csid, s.type, s.streamId, s.timestamp, buf)
            }
            // otherwise loop: the next header is an fmt 3 continuation.
        }
    }

    /** RTMP Abort message (type 2): drop in-flight state for [csid]. */
    fun abort(csid: Int) {
        states[csid]?.let(::discard)
    }

    /**
     * Bytes of in-flight (partially received) message buffers, for the
     * reassembly cap. Released on abort/discard/completion so aborted
     * messages don't strand budget.
     */
    var pendingReassemblyBytes: Long = 0L
        private set

    private fun discard(s: State) {
        val buf = s.buffer ?: return
        // Every path that drops a buffer goes through here, so pendingReassemblyBytes stays
        // balanced.
        pendingReassemblyBytes -= buf.size
        s.buffer = null
        s.filled = 0
    }

    /**
     * onProgress fires once per header byte and once per payload read.
     */
    private fun readU8(): Int = input.read().also {
        if (it < 0) throw EOFException("rtmp stream ended")
        bytesRead++
        onProgress?.invoke(bytesRead)
    }
    private fun readU24(): Long = (readU8().toLong() shl 16) or
        (readU8().toLong() shl 8) or readU8().toLong()
    private fun readU32(): Long = (readU24() shl 8) or readU8().toLong()
    private fun readU32le(): Int = readU8() or (readU8() shl 8) or
        (readU8() shl 16) or (readU8() shl 24)

    private fun readFully(b: ByteArray, off: Int, len: Int) {
        var done = 0
        while (done < len) {
            val n = input.read(b, off + done, len - done)
            if (n < 0) throw EOFException("rtmp stream ended")
            done += n
            bytesRead += n
            onProgress?.invoke(bytesRead)
        }
    }

    var onProgress: ((Long) -> Unit)? = null

    companion object {
        const val DEFAULT_MAX_CHUNK_STREAMS = 256

        /**
         * Default cap on total bytes held in partial-message reassembly buffers
         * across all chunk streams.
         */
        const val DEFAULT_MAX_REASSEMBLY_BYTES: Long = 64L * 1024 * 1024

        const val MAX_MESSAGE = 16 * 1024 * 1024  // no legitimate message is larger

        private fun ByteArray.readU32Be(): Long =
            ((this[0].toLong() and 0xFF) shl 24) or
                ((this[1].toLong() and 0xFF) shl 16) or
                ((this[2].toLong() and 0xFF) shl 8) or (this[3].toLong() and 0xFF)
    }
}
