package video.pose.app

import kotlinx.coroutines.coroutineScope
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.nearby.aware.ProductionAwareControlAttachment
import video.pose.app.v2link.RoomV2PeerKeys

/** On a nearby opportunity, offers the control link over the carrier to every paired peer. */
internal class CarrierPairingSync(
    private val controlAttachment: ProductionAwareControlAttachment,
    private val dao: TrustedPeerDao,
    private val keys: RoomV2PeerKeys,
) {
    suspend fun push() = coroutineScope { PairedPeersOpportunity(controlAttachment, dao, keys)(this) }
}
