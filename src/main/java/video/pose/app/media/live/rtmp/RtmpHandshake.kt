package video.pose.app.media.live.rtmp

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import kotlin.random.Random

/**
 * The RTMP "simple handshake". C1/S1/S2 are 1536 bytes each; we do not validate that the peer echoes
 * ours. C1 is a 4-byte zero time + 4 zero bytes + 1528 random bytes, preceded by the version byte `0x03` (C0).
 */
internal object RtmpHandshake {
    const val SIZE = 1536
    const val VERSION = 0x03

    /** The first packet the client sends: C0 (version byte) followed by C1. */
    fun c0c1(random: Random = Random.Default): ByteArray {
        val out = ByteArray(1 + SIZE)
        out[0] = VERSION.toByte()
        // This fills indices 9 to the end, giving 1528 random bytes; the time and zero fields stay
        // zero.
        random.nextBytes(out, 9, out.size) // bytes 1..8 stay zero
        return out
    }

    /** Reads S0+S1 from the server and returns S1. */
    fun readS0S1(input: InputStream): ByteArray {
        val version = input.read()
        if (version < 0) throw EOFException("handshake: no S0")
        // Only version 3 is accepted. A value of -1 was already turned into EOF above.
        if (version != VERSION) throw IOException("handshake: server version $version")
        // S1 is returned to the caller unread.
        return ByteArray(SIZE).also { readFully(input, it) }
    }

    /** Reads (and, in the simple handshake, discards) S2. */
    fun readS2(input: InputStream) {
        // S2 is never checked, but it must be consumed so the next read starts at the first chunk.
        readFully(input, ByteArray(SIZE))
    }

    private fun readFully(
        input: InputStream,
        b: ByteArray,
    ) {
        var done = 0
        while (done < b.size) {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full.
            val n = input.read(b, done, b.size - done)
            if (n < 0) throw EOFException("handshake truncated")
            done += n
        }
    }
}
