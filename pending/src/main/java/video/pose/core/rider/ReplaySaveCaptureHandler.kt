/*
 * Adapts RiderCore.handleCapture to a one-argument function: the state, time window, mark, ack
 * payload and peer are fixed at construction, and each invoked Capture is forwarded with them.
 */
package video.pose.core.rider

import video.pose.core.model.Capture
import video.pose.core.model.CaptureState
import video.pose.core.model.ReplayMark
import video.pose.core.protocol.ReplaySaveAckPayload

// Wrapper class for lambda
class ReplaySaveCaptureHandler(
    private val state: CaptureState,
    private val sinceMillis: Long,
    private val mark: ReplayMark,
    private val payload: ReplaySaveAckPayload,
    private val peer: RiderCore.Peer,
    private val untilMillis: Long
) : Function1<Capture, Any?> {
    override fun invoke(capture: Capture): Any? {
        return RiderCore.handleCapture(state, sinceMillis, mark, payload, peer, untilMillis, capture)
    }
}
