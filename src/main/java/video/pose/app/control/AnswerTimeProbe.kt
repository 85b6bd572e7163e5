package video.pose.app.control

import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.RiderTimeEchoResponder
import video.pose.core.interval.TimeEcho
import video.pose.core.interval.TimeProbe

// Thunk that lets the responder answer a time probe when the caller runs it.
internal fun answerTimeProbe(
    responder: RiderTimeEchoResponder,
    probe: TimeProbe,
    route: DeliveryRoute,
    peer: String,
): suspend () -> TimeEcho? = { responder.answer(probe, route, peer) }
