/*
 * Accepts TCP clients in a loop, wraps each one in a SocketByteStream with a 20000 timeout and
 * hands it to the link. When accepting stops while the scope is active and this socket is still
 * the link's listener, the camera is taken down under the refresh gate.
 */
package video.pose.app.nearby.lan

import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/**
 * Accepts TCP clients on [socket] and hands each stream to the link; takes the camera down
 * when accepting ends while this socket is still the listener.
 */
internal class CameraUpAccept(
    private val socket: ServerSocket,
    private val link: LanLink,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val client = try {
                socket.accept()
            } catch (e: Exception) {
                // Any accept failure ends the loop, but it is reported only while the scope is
                // still active.
                if (scope.isActive) link.report(
                    "event=lan accept ended reason=${e.message ?: e::class.simpleName}",
                )
                break
            }
            val stream = runCatching {
                SocketByteStream(client, 20000)
            }.getOrNull()
            if (stream == null) {
                // If the stream can't be built, the client is closed and the loop keeps accepting.
                runCatching { client.close() }
                continue
            }
            val from = client.inetAddress?.hostAddress ?: "unknown"
            link.report("event=lan accepted from=$from")
            val streamToHandOff = stream
            try {
                link.onStream(streamToHandOff)
            } catch (e: Throwable) {
                runCatching { streamToHandOff.close() }
            }
        }
        if (scope.isActive && link.listener === socket) {
            link.refreshGate.withLock {
                // The listener is checked again inside the lock because it may have been replaced
                // between the first check and getting the gate.
                if (link.listener === socket) link.cameraDown("accept_ended")
            }
        }
    }
}
