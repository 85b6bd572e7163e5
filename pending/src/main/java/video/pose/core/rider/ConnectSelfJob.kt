/*
 * Passes the peer and link straight to core.runPeer and suspends until it returns.
 */
package video.pose.core.rider

import video.pose.core.rider.RiderCore.Peer
import video.pose.core.transfer.ControlLink

internal suspend fun connectSelfJob(core: RiderCore, peer: Peer, link: ControlLink) {
    core.runPeer(peer, link)
}
