package video.pose.app.v2link

import video.pose.core.control.ControlSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.LocalControlRoute
import video.pose.core.v2link.LocalPeerSessionRegistry

/**
 * Composition of the [LocalPeerSessionRegistry] with the pairing/admission
 * oracle ([RoomV2PeerKeys]): an unpaired session is never attached, and a
 * Wi-Fi Aware session is attached only when the peer allows Aware.
 */
class AndroidV2Sessions(
    val registry: LocalPeerSessionRegistry,
    private val peers: RoomV2PeerKeys,
) {
  /**
   * Attaches a session from a paired peer. Routes other than Wi-Fi Aware are
   * admitted once paired; Wi-Fi Aware additionally requires
   * [RoomV2PeerKeys.allowsAware]. Returns null when not attached.
   */
  suspend fun attach(session: ControlSession, route: DeliveryRoute): LocalControlRoute? {
    // A session with no peer id is never attached.
    val peer = session.peerDeviceId ?: return null
    if (!peers.isPaired(peer)) return null
    // Checked only after pairing succeeds; routes other than Wi-Fi Aware need nothing beyond
    // pairing.
    if (route == DeliveryRoute.WIFI_AWARE && !peers.allowsAware(peer)) return null
    return registry.attach(session, route)
  }
}
