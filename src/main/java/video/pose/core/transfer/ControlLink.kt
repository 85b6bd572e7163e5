package video.pose.core.transfer

import kotlinx.coroutines.channels.ReceiveChannel
import video.pose.core.nearby.LocalRoute

/** A link carrying whole control frames. */
interface ControlLink {
    /** The route this link uses; BLE unless overridden. */
    val route: LocalRoute get() = LocalRoute.BLE

    val peerHint: String

    /** One whole control frame per [send]. */
    suspend fun send(message: ByteArray)

    /** Received control frames. */
    val incoming: ReceiveChannel<ByteArray>

    suspend fun close()
}
