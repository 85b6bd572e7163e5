package video.pose.app.control

import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.TimeEcho
import video.pose.core.interval.TimeMappingExchange

// Thunk that hands a received time echo to the exchange when the caller runs it.
internal fun sinkTimeEcho(
    exchange: TimeMappingExchange,
    echo: TimeEcho,
    route: DeliveryRoute,
    peer: String,
): suspend () -> Unit = { exchange.onEcho(echo, route, peer) }
