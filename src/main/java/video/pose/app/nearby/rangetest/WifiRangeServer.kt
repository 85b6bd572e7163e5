/*
 * Listens for TCP connections on each local address that the supplied function returns, all on one
 * port, and wraps each accepted socket in a StreamRangeLink that goes to a suspend callback. start
 * binds every address it can, then launches one accept loop per bound socket on the IO dispatcher.
 * stop closes those sockets, which unblocks accept, and then cancels and joins the loops. The
 * shared stopped flag lets the loops tell a real accept failure from one caused by stopping.
 */
package video.pose.app.nearby.rangetest

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.chat.ChatLan
import video.pose.core.transfer.ByteStream

/**
 * Binds a TCP server on every Wi-Fi/hotspot-like address and hands each
 * accepted connection to the caller as a [StreamRangeLink].
 */
class WifiRangeServer(
    private val addresses: () -> List<InetAddress> = {
        ChatLan.wifiLikeAddresses()
    },
    private val port: Int = 48085,
    private val linkClock: RangeClock = SystemRangeClock,
) {
    @Volatile private var servers: List<ServerSocket> = emptyList()
    @Volatile private var jobs: List<Job> = emptyList()
    // Starts true so the first start can flip it. compareAndSet lets only one caller move from
    // stopped to running.
    private val stopped = AtomicBoolean(true)

    @Volatile var lastError: String? = null
        private set
    @Volatile var cleanupFailure: String? = null
        private set
    val listening: List<String> get() = servers.mapNotNull { it.inetAddress?.hostAddress }

    /**
     * Returns false and records why if no address could be bound.
     */
    fun start(scope: CoroutineScope, onAccepted: suspend (StreamRangeLink) -> Unit): Boolean {
        // A repeated start while running keeps the existing servers and reports whether any are
        // bound.
        if (!stopped.compareAndSet(true, false)) return servers.isNotEmpty()
        // An address provider that throws is treated like one that returns an empty list.
        val addrs = runCatching { addresses() }.getOrDefault(emptyList())
        if (addrs.isEmpty()) {
            stopped.set(true)
            lastError = "no Wi-Fi or hotspot address"
            return false
        }
        // Addresses that fail to bind are skipped. lastError keeps the exception name of the last
        // failure, which explains a false return when nothing bound.
        val bound = addrs.mapNotNull { addr ->
                try {
                    ServerSocket().apply {
                        // Must be set before bind to take effect, so a quick restart can rebind
                        // the port.
                        reuseAddress = true
                        bind(InetSocketAddress(addr, port))
                    }
                } catch (e: Exception) {
                    lastError = e.javaClass.simpleName
                    null
                }
            }
        if (bound.isEmpty()) {
            stopped.set(true)
            return false
        }
        servers = bound
        lastError = null
        jobs = bound.map { server ->
            scope.launch(Dispatchers.IO) {
                while (isActive && !stopped.get()) {
                    val socket = try {
                        server.accept()
                    } catch (e: Exception) {
                        // After stop closes the socket, accept throws as well, and that case is
                        // not recorded as an error.
                        if (!stopped.get()) {
                            lastError = e.javaClass.simpleName
                            Log.w("posevideo", "range wifi accept failed: ${e.javaClass.simpleName}")
                        }
                        break
                    }
                    // A connection accepted just as stop ran is closed instead of handed out.
                    if (stopped.get()) {
                        runCatching { socket.close() }
                        break
                    }
                    val stream: ByteStream = RangeSocketStream(socket)
                    val link = StreamRangeLink("wifi", stream, scope, clock = linkClock)
                    try {
                        onAccepted(link)
                    } catch (cause: CancellationException) {
                        withContext(NonCancellable) { runCatching { link.close() } }
                        throw cause
                    } catch (_: Exception) {
                        // Close the failed link and keep accepting.
                        withContext(NonCancellable) { runCatching { link.close() } }
                    }
                }
            }
        }
        return true
    }

    /**
     * Closes every server socket, then cancels and joins every accept loop.
     * The first cleanup failure is kept in [cleanupFailure].
     */
    suspend fun stop() {
        stopped.set(true)
        servers.forEach {
            try {
                it.close()
            } catch (e: Exception) {
                if (cleanupFailure == null) cleanupFailure = e.javaClass.simpleName
            }
            // A close that returns without closing is also reported, unless a failure is already
            // recorded.
            if (!it.isClosed && cleanupFailure == null) {
                cleanupFailure = "server socket not closed"
            }
        }
        // Sockets are closed first because a blocked accept does not react to cancellation.
        // NonCancellable lets the joins finish even if the caller is cancelled.
        withContext(NonCancellable) { jobs.forEach { job -> job.cancelAndJoin() } }
        servers = emptyList()
        jobs = emptyList()
    }
}
