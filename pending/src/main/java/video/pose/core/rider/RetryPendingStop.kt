/*
 * Retries pending stop delivery to one peer, passing the given session and request id.
 */
package video.pose.core.rider

import video.pose.core.control.ControlSession

internal suspend fun RiderCore.retryPendingStop(
            peer: RiderCore.Peer, session: ControlSession, requestId: String,
        ) {
            deliverPendingStops(peer, session, requestId)
        }
