package video.pose.app.nearby.lan

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import video.pose.core.transfer.ByteStream

/**
 * Wraps a connected [Socket] as a [ByteStream].
 *
 * No framing here — [ByteStream] is a byte pipe with exact-length reads. Reads and writes are serialized by their own
 * locks; blocking IO is confined to [Dispatchers.IO]. A positive read timeout bounds how long a read may block.
 */
internal class SocketByteStream(
    private val socket: Socket,
    readTimeoutMs: Int = 0,
) : ByteStream {

    private val input = BufferedInputStream(socket.getInputStream(), BUFFER)
    private val output = BufferedOutputStream(socket.getOutputStream(), BUFFER)
    private val readMutex = Mutex()
    private val writeMutex = Mutex()

    /** `host:port` of the peer, for diagnostics. */
    val remote: String = runCatching { "${socket.inetAddress?.hostAddress}:${socket.port}" }.getOrDefault("unknown")

    init {
        // Low-latency small control writes; a soft read timeout if one is given.
        runCatching { socket.tcpNoDelay = true }
        // Zero or negative leaves reads unbounded. A failure to set either option is ignored.
        if (readTimeoutMs > 0) runCatching { socket.soTimeout = readTimeoutMs }
    }

    /**
     * Flushing inside the lock keeps each call's bytes contiguous and sends them now, not when the
     * 64 KiB buffer fills.
     */
    override suspend fun write(bytes: ByteArray) = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            output.write(bytes)
            output.flush()
        }
    }

    /**
     * Reads share one lock so concurrent callers can't interleave bytes within one exact-length
     * read. A zero n returns an empty array without reading.
     */
    override suspend fun readExact(n: Int): ByteArray = readMutex.withLock {
        withContext(Dispatchers.IO) {
            val buf = ByteArray(n)
            var off = 0
            while (off < n) {
                // read may return fewer bytes than asked, so this loops. A positive timeout makes
                // a stalled read throw SocketTimeoutException instead.
                val r = input.read(buf, off, n - off)
                if (r < 0) throw EOFException("stream ended after $off of $n bytes")
                off += r
            }
            buf
        }
    }

    override suspend fun close() {
        withContext(Dispatchers.IO) {
            // Buffered output goes out first. A failed flush still lets the socket close.
            runCatching { output.flush() }
            runCatching { socket.close() }
        }
    }

    /**
     * Unlike close, nothing is flushed, so buffered unsent bytes are dropped.
     */
    override suspend fun abort() {
        withContext(Dispatchers.IO) {
            runCatching { socket.close() } // closing the socket unblocks any read in progress with an exception
        }
    }

    companion object {

        private const val BUFFER = 64 * 1024
    }
}
