/*
 * Works as a suspend function of a scope and reports one opportunity per paired peer id to the
 * control attachment, one after another.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.nearby.aware.ProductionAwareControlAttachment
import video.pose.app.v2link.RoomV2PeerKeys

/** Reports an opportunity to the control attachment for every paired peer. */
internal class PairedPeersOpportunity(
    private val controlAttachment: ProductionAwareControlAttachment,
    private val dao: TrustedPeerDao, private val keys: RoomV2PeerKeys,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused, and each call runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (peerId in AppGraph.peers(dao, keys).keys) {
            controlAttachment.opportunity(peerId)
        }
    }
}
