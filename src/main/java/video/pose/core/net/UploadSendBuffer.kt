package video.pose.core.net

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlin.math.abs

/**
 * Sizes the upload socket's send buffer from the drain rate measured over
 * the last [windowMs], so the buffer holds about [targetQueueMs] of queue,
 * split across [sharedBy] concurrent senders.
 */
class UploadSendBuffer(
    private val targetQueueMs: Long = 500L,
    private val minBytes: Int = 8_192,
    private val maxBytes: Int = 4_194_304,
    private val initialBytes: Int = 16_384,
    private val windowMs: Long = 3_000L,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val sharedBy: () -> Int = { 1 },
) {
    /** Send buffer size last applied to the socket, or 0 if none. */
    @Volatile
    var applied: Int = 0
        private set

    @Volatile
    private var socket: Socket? = null

    private var written = 0L

    // snapshot = (millis, total bytes written)
    private val history = ArrayDeque<LongArray>()

    /** Records [bytes] written to the uplink. */
    @Synchronized
    fun record(bytes: Long, elapsedMs: Long) {
        if (bytes <= 0L) return
        written += bytes
        val now = nowMs()
        history.addLast(longArrayOf(now, written))
        // Keep one sample at-or-before the window edge so the span covers the whole window.
        while (history.size > 2 && history[1][0] <= now - windowMs) {
            history.removeFirst()
        }
    }

    /** Send buffer size wanted for the measured drain rate; the current size until a full window exists. */
    @Synchronized
    fun target(): Int {
        val now = nowMs()
        val first = history.firstOrNull() ?: return current()
        val span = now - first[0]
        if (span < windowMs) return current()
        // Time has passed since the last record, so history[1] may now be past the window edge. It
        // is then the reference closer to the edge.
        val reference = if (history.size > 1 && history[1][0] <= now - windowMs) history[1] else first
        val elapsed = (now - reference[0]).coerceAtLeast(1L)
        // Bytes still sitting in the buffer are not drained yet.
        val drained = (written - reference[1] - current() * 2L).coerceAtLeast(0L)
        val share = sharedBy().coerceAtLeast(1)
        // Example: 3_000_000 bytes drained over 3_000 ms is 1_000_000 B/s, and 500 ms of that is
        // 500_000. Halved, that is 250_000, divided among one sender. Multiplying by 1000 before
        // dividing by elapsed keeps rates under one byte per ms.
        val wanted = drained * 1000 / elapsed * targetQueueMs / 1000 / 2 / share
        return wanted.coerceIn(minBytes.toLong(), maxBytes.toLong()).toInt()
    }

    // Falls back to initialBytes until a size has been applied.
    private fun current(): Int =
        (if (applied != 0) applied else initialBytes).coerceIn(minBytes, maxBytes)

    /** Size of one uplink write. */
    fun writeUnit(): Int = target().coerceIn(MIN_WRITE, MAX_WRITE)

    /**
     * Applies the current target to the adopted socket when it differs from
     * the applied size by at least a quarter. Returns the new size, or null
     * when nothing was changed.
     */
    fun apply(): Int? {
        val s = socket ?: return null
        val wanted = target()
        val current = applied
        // With 16_384 applied, a target of 19_000 differs by 2_616. That is under the quarter of
        // 4_096, so nothing is set. When nothing has been applied, the size is always set.
        if (current != 0 && abs(wanted - current) < current / 4) return null
        // Setting the size can throw, for example on a closed socket. Applied then stays
        // unchanged, so the next call tries again.
        val result = runCatching { s.sendBufferSize = wanted }
        if (result.isFailure) return null
        applied = wanted
        return wanted
    }

    /** Makes [s] the measured socket, resets the history and sizes its send buffer. */
    fun adopt(s: Socket): Socket {
        synchronized(this) {
            // Only the latest adopted socket is measured, and the counts from the previous one are
            // dropped.
            socket = s
            history.clear()
            written = 0L
            applied = 0
        }
        // History was just cleared, so this is initialBytes clamped to minBytes..maxBytes.
        val wanted = target()
        if (runCatching { s.sendBufferSize = wanted }.isSuccess) {
            applied = wanted
        }
        return s
    }

    /** Returns a hook that routes HTTPS connections' sockets through [adopt]. */
    fun connectionTuner(
        delegate: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory(),
    ): (HttpURLConnection) -> Unit {
        val factory = BoundedFactory(delegate)
        return { connection ->
            (connection as? HttpsURLConnection)?.sslSocketFactory = factory
        }
    }

    private inner class BoundedFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        /**
         * The existing socket is adopted before the delegate wraps it, so the size applies to the
         * socket underneath.
         */
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket =
            delegate.createSocket(adopt(s), host, port, autoClose)
        override fun createSocket(host: String?, port: Int): Socket =
            adopt(delegate.createSocket(host, port))
        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            adopt(delegate.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress?, port: Int): Socket =
            adopt(delegate.createSocket(host, port))
        override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            adopt(delegate.createSocket(address, port, localAddress, localPort))
        override fun createSocket(): Socket =
            adopt(delegate.createSocket())
    }

    companion object {
        const val MAX_WRITE = 262_144
        const val MIN_WRITE = 8_192
    }
}
