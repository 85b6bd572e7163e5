/*
 * Interface for answering a TimeProbe received over a delivery route with a TimeEcho, or null.
 */
package video.pose.core.interval

interface TimeEchoResponder {
    suspend fun answer(
        probe: TimeProbe,
        route: DeliveryRoute,
        transportPeer: String,
    ): TimeEcho?
}
