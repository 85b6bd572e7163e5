package video.pose.app.nearby.aware

import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Rider side: accept camera-initiated TCP connections and offer each one,
 * keyed by the peer's address, to the reverse gate.
 */
internal fun acceptRiderConnections(
    scope: CoroutineScope,
    socket: ServerSocket,
    link: WifiAwareLink,
) {
    while (scope.isActive) {
        val client =
            try {
                socket.accept()
            } catch (_: Exception) {
                // Accept throws once the socket is closed, which ends the loop.
                break
            }
        // A client without an address is offered under an empty key.
        val ip = client.inetAddress?.hostAddress.orEmpty()
        val taken = link.reverse.offer(ip, client)
        link.onTrace?.invoke(false, "", "event=tcp listen side=rider taken=$taken")
    }
    // Identity check, so a newer socket already on the link is not cleared.
    if (link.riderServer === socket) link.riderServer = null
}
