/*
 * Cancellation callback for a resumed connect: whatever the cause, it closes the socket and
 * ignores any close error.
 */
package video.pose.app.nearby.lan

import java.net.Socket
import kotlin.coroutines.CoroutineContext

internal class ConnectCancelHandler(
    private val link: LanLink,
    private val socket: Socket,
) : (Throwable, Unit, CoroutineContext) -> Unit {
    override fun invoke(cause: Throwable, unit: Unit, context: CoroutineContext) {
        runCatching { socket.close() }
    }
}
