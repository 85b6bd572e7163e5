/*
 * Receives time echoes with the delivery route and transport peer they arrived on.
 */
package video.pose.core.interval

interface TimeEchoSink { suspend fun onEcho(echo: TimeEcho, route: DeliveryRoute, transportPeer: String) }
