/*
 * A LocalPeerSessions that reports no local control routes for any peer device.
 */
package video.pose.app.control

import video.pose.core.interval.LocalControlRoute
import video.pose.core.interval.LocalPeerSessions

object EmptyLocalPeerSessions : LocalPeerSessions {
    override suspend fun routesTo(peerDeviceId: String): List<LocalControlRoute> = emptyList()
}
