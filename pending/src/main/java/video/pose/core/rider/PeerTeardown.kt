/*
 * Ends a peer's session by cancelling its keepalive, releasing the data plane if held, detaching
 * and closing its control session and link, then moving the link out of range, refreshing peer
 * status, logging an expected disconnect when it was connected, and finally replanning and
 * publishing. When self is true, the link transition and job clearing run under peerMutex.
 */
package video.pose.core.rider

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import video.pose.core.control.ControlSession
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.nearby.PeerConnectionState
import video.pose.core.nearby.PeerEvent
import video.pose.core.transfer.ControlLink

/** Common tail for a session ending: drop the data plane, settle the link, republish. */
internal suspend fun RiderCore.teardownPeer(
    keepaliveJob: Job?,
    dataHeld: Boolean,
    peer: RiderCore.Peer,
    cs: ControlSession?,
    link: ControlLink?,
    self: Boolean,
    connected: Boolean,
    owner: Job,
) {
    keepaliveJob?.cancel()
    if (dataHeld) releaseDataPlane(peer)
    peer.control = null
    peer.controlLink = null
    // Close failures are swallowed so teardown still reaches the status update, replan and
    // publish.
    cs?.let { runCatching { it.close() } }
    link?.let { runCatching { it.close() } }
    if (!self) {
        if (peer.link.state != PeerConnectionState.OUT_OF_RANGE) {
            transitionLink(peer, PeerEvent.BleLost, clock.nowMillis())
        }
        runCatching { updatePeerStatus(peer) { it } }
    } else {
        runCatching { updatePeerStatus(peer) { it } }
        // Only the job that owns this peer clears it.
        peerMutex.withLock {
            if (peer.link.state != PeerConnectionState.OUT_OF_RANGE) {
                transitionLink(peer, PeerEvent.BleLost, clock.nowMillis())
            }
            // The identity check leaves in place any newer job already assigned to this peer.
            if (peer.job === owner) peer.job = null
        }
    }
    if (connected) {
        log.log(
            EventType.DEVICE_DISCONNECTED, session?.sessionId, peer.cameraId,
            detail = kv(
                "detail" to "expected",
                "note" to "recording and transfers resume on the next sighting",
            ),
        )
    }
    replan()
    publish()
}
