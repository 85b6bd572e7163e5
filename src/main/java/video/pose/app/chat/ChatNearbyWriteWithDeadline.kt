/*
 * Sends one frame over a nearby chat connection under a time limit: it authorizes the frame
 * against a boundary picked from its first byte, then awaits a background write for at most
 * writeTimeoutMs, closing the connection on refusal, failure or timeout.
 */
package video.pose.app.chat

import kotlinx.coroutines.NonCancellable
import video.pose.app.chat.ChatNearby.Boundary
import video.pose.app.chat.ChatNearby.Connection
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ChatNearby.writeWithDeadline(
    bytes: ByteArray,
    connection: Connection,
): Boolean =
    coroutineScope {
        // Frames starting with one of these bytes are authorized against the idle boundary.
        val idleLinkControl =
            bytes.firstOrNull()?.toInt() in setOf(67, 65, 66)
        // An empty array has no first byte, so it falls to the Connection boundary.
        val authority = if (idleLinkControl) Boundary.Idle else Boundary.Connection
        if (!authorize(connection, authority)) {
            closeConnection(connection, "write_context")
            return@coroutineScope false
        }
        // runCatching turns any exception from sendRaw into false rather than letting it escape
        // the scope.
        val write = async { runCatching { connection.channel.sendRaw(bytes) }.isSuccess }
        try {
            // A timeout yields null, which, like a false result, makes ok false.
            val ok = withTimeoutOrNull(writeTimeoutMs) { write.await() } == true
            if (!ok) {
                closeConnection(connection, "write_failed_or_deadline")
            }
            ok
        } finally {
            // NonCancellable lets abandonWrite run even when the caller's coroutine is being
            // cancelled.
            withContext(NonCancellable) {
                abandonWrite(write, connection)
            }
        }
    }
