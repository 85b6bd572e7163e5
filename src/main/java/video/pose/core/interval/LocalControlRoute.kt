package video.pose.core.interval

import java.io.IOException

/**
 * A route to one peer device that carries command deliveries, state notifications and time probes;
 * command and notify calls may throw IOException.
 */
interface LocalControlRoute {
    val peerDeviceId: String
    val route: DeliveryRoute
    val maxPayloadBytes: Int
    val supportsShortCountdown: Boolean get() = false

    @Throws(IOException::class)
    suspend fun request(delivery: IntervalCommandDelivery): IntervalCommandReply

    @Throws(IOException::class)
    suspend fun notify(message: StateMessage)

    suspend fun request(probe: TimeProbe): TimeEcho?
}
