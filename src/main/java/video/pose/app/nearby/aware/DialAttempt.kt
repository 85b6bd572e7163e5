package video.pose.app.nearby.aware

import java.io.IOException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Connects the socket to the peer's address and hands it to the waiter. If the waiter is already
 * cancelled when the connect succeeds, the socket is closed instead of leaking; on failure the socket
 * is closed and the waiter, if still active, gets an [IOException].
 */
internal class DialAttempt(private val socket: Socket, private val address: Inet6Address, private val port: Int, private val waiter: CancellableContinuation<Socket>, private val link: WifiAwareLink) : Runnable {
    override fun run() {
        try {
            // Blocks the running thread for up to 5 seconds.
            socket.connect(InetSocketAddress(address, port), 5_000)
            // If the waiter was cancelled meanwhile, the handler closes the now-unwanted socket.
            waiter.resume(socket) { _, late, _ -> runCatching { late.close() } }
        } catch (e: Exception) {
            runCatching { socket.close() }
            // An inactive waiter, such as a cancelled one, is left alone.
            if (waiter.isActive) waiter.resumeWithException(IOException("Wi-Fi Aware TCP connect failed: ${e.message}", e))
        }
    }
}
