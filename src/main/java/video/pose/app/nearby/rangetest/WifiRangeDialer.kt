package video.pose.app.nearby.rangetest

import android.content.Context
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import video.pose.app.chat.ChatLan

/**
 * Dials a range-test link over the current Wi-Fi network.
 *
 * The socket is failure-atomic: it is closed on any failure before the
 * stream exists, and a stream wrap that itself throws never reaches the
 * delivery step. Cancellation that lands after the inner dial returned
 * (the connection is now owned) closes the delivered link too.
 */
class WifiRangeDialer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val port: Int = 48085,
    private val linkClock: RangeClock = SystemRangeClock,
) {
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Non-null after an owned socket or link could not be confirmed closed;
     * the first failure is kept.
     */
    @Volatile
    var cleanupUnconfirmed: String? = null
        private set

    private fun closeOwned(socket: Socket, what: String) {
        try {
            socket.close()
        } catch (e: Exception) {
            if (cleanupUnconfirmed == null) cleanupUnconfirmed = "$what: ${e.javaClass.simpleName}"
        }
        // close() can return without throwing and still leave the socket open, so the state is
        // checked too; only the first failure is recorded.
        if (!socket.isClosed && cleanupUnconfirmed == null) {
            cleanupUnconfirmed = "$what: not closed"
        }
    }

    /** Injectable dial; the default binds the socket to the current Wi-Fi network. */
    internal var connect: (host: String, port: Int, timeoutMs: Int) -> Socket = { host, p, timeout ->
        val captured = ChatLan.dialedWifiNetworkOf(context) ?: throw IOException("no Wi-Fi network")
        val socket = Socket()
        try {
            // Android rejects binding an already connected socket, so binding must come before
            // connect.
            captured.bindSocket(socket)
            socket.connect(InetSocketAddress(host, p), timeout)
        } catch (e: Exception) {
            // Close the socket, then rethrow the original exception so dial can classify it.
            closeOwned(socket, "failed connect")
            throw e
        }
        socket
    }

    /**
     * Dials host on the current Wi-Fi network. Returns the link on success
     * or null with [lastError] on failure.
     */
    suspend fun dial(host: String, timeoutMs: Int = CONNECT_TIMEOUT_MS): StreamRangeLink? {
        // Owned resources are recorded outside the IO context so that a cancel
        // can still see and close them.
        var socket: Socket? = null
        var prepared: StreamRangeLink? = null
        return try {
            withContext(Dispatchers.IO) {
                val connected = try {
                    connect(host, port, timeoutMs)
                } catch (e: Exception) {
                    // Only the missing-network case from the default dial keeps its message; any
                    // other failure is reported by exception class name alone.
                    lastError = if (e.message == "no Wi-Fi network") "no Wi-Fi network"
                        else e.javaClass.simpleName
                    return@withContext null
                }
                // The socket is recorded before wrapping so that a cancel arriving during the wrap
                // still finds and closes it.
                socket = connected
                lastError = null
                // If the wrap itself throws, the socket never reaches a stream,
                // so close it here.
                val stream = try {
                    RangeSocketStream(connected)
                } catch (e: Exception) {
                    closeOwned(connected, "unusable socket")
                    lastError = e.javaClass.simpleName
                    return@withContext null
                }
                prepared = StreamRangeLink("wifi", stream, scope, clock = linkClock)
                prepared
            }
        } catch (e: CancellationException) {
            // Cancel must not return while an owned transport is still live:
            // close whichever owned resource was observed before rethrowing.
            withContext(NonCancellable) {
                // Once a link exists, only the link is closed; its cleanupFailure is folded into
                // cleanupUnconfirmed unless an earlier failure is already kept.
                val preparedNow = prepared
                if (preparedNow != null) {
                    preparedNow.close()
                    val failure = preparedNow.cleanupFailure
                    if (failure != null && cleanupUnconfirmed == null) {
                        cleanupUnconfirmed = "undelivered link: $failure"
                    }
                } else {
                    val s = socket
                    if (s != null) closeOwned(s, "undelivered socket")
                }
            }
            // Rethrown after cleanup so the caller's cancellation still propagates instead of
            // yielding null.
            throw e
        }
    }

    companion object {
        /**
         * Connect timeout of 8 seconds, in milliseconds.
         */
        const val CONNECT_TIMEOUT_MS = 8_000
    }
}
