/*
 * Implements the rider role of a Wi-Fi Aware link. It decodes camera adverts and matches them
 * against the trusted peers, and it builds and checks the keyed connect and accept messages. It
 * also passes link events on to the LAN fallback carrier, the nearby album source and the control
 * attachment. Each camera's long-term key comes from the ltk lambda. When it gives null, no
 * connect message is built and no accepted port is returned.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.nearby.aware.ProductionAwareControlAttachment
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.app.nearby.lan.LanFallbackCarrier
import video.pose.app.nearby.lan.LanLink
import video.pose.app.v2link.RoomV2PeerKeys
import video.pose.core.nearby.AwareDiscovery

internal class NearbyRiderSide(
    private val dao: TrustedPeerDao,
    private val keys: RoomV2PeerKeys,
    private val ltk: suspend (String) -> ByteArray?,
    private val carrier: LanFallbackCarrier,
    private val source: NearbyAlbumSource,
    private val controlAttachment: ProductionAwareControlAttachment,
    private val controlScope: CoroutineScope,
    private val appGraph: AppGraph,
    private val lan: LanLink,
) : WifiAwareLink.RiderSide {
    override suspend fun matchAdvert(ssi: ByteArray): String? {
        // An advert that cannot be decoded matches no camera.
        val advert = AwareDiscovery.decodeAdvert(ssi) ?: return null
        return AwareDiscovery.matchCamera(advert, AppGraph.peers(dao, keys))
    }

    override suspend fun connectMessage(
        cameraId: String,
        cameraNonce: ByteArray,
        riderNonce: ByteArray,
        riderPort: Int?,
    ): ByteArray? = ltk(cameraId)?.let { AwareDiscovery.encodeConnect(it, cameraNonce, riderNonce, riderPort) }

    override suspend fun acceptedPort(
        cameraId: String,
        message: ByteArray,
        cameraNonce: ByteArray,
        riderNonce: ByteArray,
    ): Int? {
        val key = ltk(cameraId) ?: return null
        val accept = AwareDiscovery.decodeAccept(message) ?: return null
        // The port is returned only when the accept verifies against the key and both nonces. A
        // missing key, an undecodable message or a failed check all yield null.
        return accept.port.takeIf { AwareDiscovery.verifyAccept(accept, key, cameraNonce, riderNonce) }
    }

    override fun onSighted(cameraId: String) {
        carrier.sighted(cameraId)
        source.sighted(cameraId)
        controlAttachment.opportunity(cameraId)
    }

    override fun onOpportunity() {
        controlAttachment.refreshAdmission()
        // The pairing push runs in the control scope, so this callback returns without waiting for
        // it.
        controlScope.launch {
            CarrierPairingSync(controlAttachment, dao, keys).push()
        }
    }
    override fun onAccepted(cameraId: String) {
        source.accepted(cameraId)
        // Only the last six characters of the camera id go into the trace.
        appGraph.nearbyTrace("role=rider event=accepted camera=${cameraId.takeLast(6)}")
    }

    override fun onAvailability(unavailableReason: String?) {
        // Blocked only for the permission-off reason, and only while the LAN link is also
        // unavailable.
        appGraph.nearbyBlocked.value =
            unavailableReason == "Nearby Wi-Fi devices permission is off" && !lan.available
        appGraph.nearbyTrace("role=link event=availability available=${unavailableReason == null} reason=\"${unavailableReason.orEmpty()}\"")
        carrier.availability(unavailableReason)
        // The album source hears only of availability, or of unavailability while LAN is down for
        // a reason other than "not needed now". For example, any reason while LAN is available
        // returns here.
        if (unavailableReason != null && (unavailableReason == "not needed now" || lan.available)) {
            return
        }
        source.availability(unavailableReason)
    }
}
