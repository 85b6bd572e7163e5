/*
 * Filters publisher callbacks by comparing each token with the session's current live token and
 * posts a matching session event when they agree; callbacks carrying any other token are ignored.
 */
package video.pose.core.media

import video.pose.core.media.DefaultEncodedSampleTee.Ev
import video.pose.core.media.DefaultEncodedSampleTee.Session

/** Forwards publisher events to the session, ignoring events whose token is not the session's
 *  current live token. */
internal class SessionPublisherSink(private val session: Session) : LiveSink, LiveTransportLossSink {
    override fun onConnected(token: Long) {
        if (token == session.liveToken) session.post(Ev.PubConnected)
    }

    override fun onBackpressure(token: Long, queuedMs: Long, droppedMs: Long) {
        // The report sequence is incremented only after the token matches, so stale callbacks
        // consume no sequence numbers.
        if (token == session.liveToken) session.post(Ev.PubBackpressure(queuedMs, droppedMs, session.reportSeq.incrementAndGet()))
    }

    override fun onDisconnected(token: Long, willRetry: Boolean, reason: String) {
        if (token == session.liveToken) session.post(Ev.PubDisconnected(willRetry, reason))
    }

    override fun onClosed(token: Long) {
        if (token == session.liveToken) session.post(Ev.PubClosed)
    }

    override fun onTransportLoss(token: Long, fromPtsUs: Long, toPtsUs: Long, reason: String) {
        // Empty or inverted spans are dropped too, e.g. from 500 to 500.
        if (token == session.liveToken && toPtsUs > fromPtsUs) session.post(Ev.PubLoss(fromPtsUs, toPtsUs, reason))
    }
}
