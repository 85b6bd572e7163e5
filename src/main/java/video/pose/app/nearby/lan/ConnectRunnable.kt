/*
 * Blocking connect job: resolves the endpoint host, connects with a 5000 ms timeout, then resumes
 * the waiter with a handler that closes the socket on cancellation.
 */
package video.pose.app.nearby.lan

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ConnectRunnable(
    private val socket: Socket,
    private val endpoint: LanLink.Endpoint,
    private val waiter: CancellableContinuation<Unit>,
    private val link: LanLink,
) : Runnable {
    override fun run() {
        try {
            socket.connect(
                InetSocketAddress(InetAddress.getByName(endpoint.host), endpoint.port),
                5000,
            )
            waiter.resume(Unit, ConnectCancelHandler(link, socket))
        } catch (e: Exception) {
            // The socket is closed before the waiter fails, and the wrapped IOException is
            // delivered only while the waiter is still active.
            runCatching { socket.close() }
            if (waiter.isActive) {
                waiter.resumeWithException(IOException("LAN TCP connect failed: ${e.message}", e))
            }
        }
    }
}
