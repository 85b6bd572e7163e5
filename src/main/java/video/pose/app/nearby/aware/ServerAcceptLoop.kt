package video.pose.app.nearby.aware

import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import video.pose.core.transfer.ByteStream

/**
 * Camera side: accept rider-initiated TCP connections and hand each, wrapped
 * as a byte stream, to the camera; without a camera the connection is closed.
 */
internal fun acceptServerConnections(
    scope: CoroutineScope,
    socket: ServerSocket,
    link: WifiAwareLink,
) {
    while (scope.isActive) {
        val client =
            try {
                socket.accept()
            } catch (_: Exception) {
                break // socket closed or failed
            }
        val stream: ByteStream? =
            runCatching {
                // If wrapping fails, the client is closed and the loop waits for the next
                // connection.
                link.heldStream(client)
            }.getOrNull()
        if (stream == null) {
            runCatching { client.close() }
            continue
        }
        link.onTrace?.invoke(
            true,
            "",
            "event=tcp listen side=camera accepted=true",
        )
        val server = link.camera
        if (server != null) {
            server.onStream(stream)
        } else {
            // With no camera attached, the accepted connection is closed rather than held.
            runCatching { client.close() }
        }
    }
    // Clear the field only if it still refers to this socket, not a replacement.
    if (link.serverSocket === socket) link.serverSocket = null
}
