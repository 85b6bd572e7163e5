/*
 * Frames messages over a byte stream. Each send writes a 4-byte big-endian length and then the
 * payload, and each receive reads the length, checks it, then reads exactly that many bytes.
 * Separate mutexes let one send and one receive run at once.
 */
package video.pose.core.transfer

import java.io.IOException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE

/**
 * Frame transport over a byte stream.
 * Adds 4-byte big-endian length prefix + enforces max frame size.
 */
class AuthenticatedChannel(
    private val stream: ByteStream,
    override val peerDeviceId: String,
    override val purpose: String,
    private val maxFrameBytes: Int = 4_259_840   // 4 MiB + 64 KiB
) : FramedChannel {
    /**
     * Checked only when a send or receive starts, so setting it does not stop one already in
     * progress.
     */
    @Volatile override var closed: Boolean = false
        private set

    private val sendMutex = Mutex()
    private val recvMutex = Mutex()

    override suspend fun sendRaw(plaintext: ByteArray) {
        sendMutex.withLock {
            if (closed) throw LinkClosedException()
            if (plaintext.size > maxFrameBytes) throw IOException("frame too large ${plaintext.size}")
            // A 3-byte payload goes out as one 7-byte write.
            stream.write(toBytesBE(plaintext.size) + plaintext)
        }
    }

    override suspend fun receiveRaw(): ByteArray = recvMutex.withLock {
        if (closed) throw LinkClosedException()
        val lenBytes = stream.readExact(4)
        val len = readIntBE(lenBytes)
        // A prefix with its top bit set reads as negative.
        if (len < 0 || len > maxFrameBytes) throw IOException("bad frame length $len")
        stream.readExact(len)
    }

    override suspend fun close() {
        closed = true
        // Close errors are discarded after the flag is set.
        runCatching { stream.close() }
    }

    override suspend fun abort() {
        closed = true
        runCatching { stream.abort() }
    }

    companion object {
        /** Builds a channel bound to the stream's authenticated peer ID and purpose. */
        fun over(stream: AuthenticatedStream, maxFrameBytes: Int = 4_259_840): AuthenticatedChannel =
            AuthenticatedChannel(stream, stream.authenticatedPeerId, stream.purpose, maxFrameBytes)
    }
}
