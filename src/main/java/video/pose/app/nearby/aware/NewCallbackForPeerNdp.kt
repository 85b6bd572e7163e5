package video.pose.app.nearby.aware

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.os.SystemClock
import java.io.IOException

/**
 * The [ConnectivityManager.NetworkCallback] of one Aware data path. It tracks the NDP [Network]
 * (via [onAvailable] and [onCapabilitiesChanged]), the peer's IPv6 address (via [onCapabilitiesChanged])
 * and the interface name (via [onLinkPropertiesChanged]), and completes [WifiAwareLink.PeerNdp.ready]
 * only once all three are present.
 *
 * [onLost] removes this data path from [WifiAwareLink.ndps] and unregisters the callback only if it was
 * still the registered one for the peer.
 */
class NewCallbackForPeerNdp(private val ndp: WifiAwareLink.PeerNdp, private val link: WifiAwareLink) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { ndp.network = network; check() }
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        val info = (caps.transportInfo as? WifiAwareNetworkInfo)
        val peerAddr = info?.peerIpv6Addr
        if (peerAddr != null) {
            ndp.peer = peerAddr
            // The flag makes the peer-address trace fire once per data path, although capabilities
            // change repeatedly.
            if (!ndp.addressed) {
                ndp.addressed = true
                // The interface name falls back to the address's scoped interface, then the
                // recorded interface, then "?".
                val ifn = peerAddr.scopedInterface?.name ?: ndp.iface ?: "?"
                link.trace(ndp.cameraHalf, ndp.peerId, "event=peer_addr iface=$ifn ms=${SystemClock.elapsedRealtime() - ndp.requestedAt}")
            }
        }
        // The network is recorded here too, so readiness does not depend on onAvailable having run
        // first.
        ndp.network = network; check()
    }
    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) { ndp.iface = lp.interfaceName; check() }

    override fun onLost(network: Network) {
        ndp.invalidate()
        // Two-argument remove only drops the entry while it still maps to this data path. A newer
        // path for the same peer keeps its entry and callback.
        val removed = link.ndps.remove(ndp.peerId, ndp)
        if (removed) runCatching { link.connectivity.unregisterNetworkCallback(this) }
        link.note("NDP with ${ndp.peerId.take(8)} lost")
        link.publishStatus(true, null)
        ndp.tell("down reason=platform_lost")
        // Only the camera half reports the loss, and only when no other data path to the peer has taken this one's place.
        if (ndp.cameraHalf && link.ndps[ndp.peerId] == null) link.connects.lost(ndp.peerId, "platform_lost", ndp as CameraConnects.Path)
    }

    override fun onUnavailable() {
        ndp.invalidate(); link.ndps.remove(ndp.peerId, ndp)
        // Waiters in awaitPeerReady get this IOException instead of hanging.
        ndp.ready.completeExceptionally(IOException("Wi-Fi Aware data path unavailable"))
        ndp.tell("unavailable")
    }

    private fun check() {
        val gotPeer = ndp.network != null && ndp.peer != null && ndp.iface != null
        // complete succeeds only the first time, so "up" is reported once even though check runs
        // on every callback.
        if (gotPeer && ndp.ready.complete(Unit)) {
            link.note("NDP with ${ndp.peerId.take(8)} up role=${if (ndp.initiator) "initiator" else "responder"} path=open-ndp")
            link.publishStatus(true, null)
            ndp.tell("up")
        }
    }
}
