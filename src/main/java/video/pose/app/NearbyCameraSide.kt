/*
 * Implements the camera side of the Wi-Fi Aware link. The advert packs the advertiser's current
 * anchor and nonce with the paired peers. A CONNECT is answered only for a live camera nonce and a
 * matched rider. Each stream goes to the control attachment, whose handler serves the album on the
 * worker dispatcher, and the accept and attempt-end hooks touch and release the serve locks.
 */
package video.pose.app

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import video.pose.app.album.nearby.NearbyAlbumServer
import video.pose.app.album.nearby.NearbyServeLocks
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.nearby.aware.ProductionAwareControlAttachment
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.app.v2link.RoomV2PeerKeys
import video.pose.core.nearby.AwareAdvertiser
import video.pose.core.nearby.AwareDiscovery
import video.pose.core.transfer.ByteStream

/** Camera side: answer the rider's CONNECT and serve the album over each attached stream. */
internal class NearbyCameraSide(
    private val advertiser: AwareAdvertiser, private val dao: TrustedPeerDao, private val keys: RoomV2PeerKeys,
    private val controlAttachment: ProductionAwareControlAttachment, private val worker: ExecutorCoroutineDispatcher,
    private val server: NearbyAlbumServer, private val locks: NearbyServeLocks,
) : WifiAwareLink.CameraSide {
    /**
     * The peer list is read from AppGraph.peers on each call, so every advert reflects the
     * pairings stored at that moment.
     */
    override suspend fun advert(): ByteArray {
        val (anchor, nonce) = advertiser.current()
        return AwareDiscovery.encodeAdvert(anchor, nonce, AppGraph.peers(dao, keys).values.toList())
    }
    override suspend fun answerConnect(message: ByteArray, port: Int): WifiAwareLink.ConnectAnswer? {
        val connect = AwareDiscovery.decodeConnect(message) ?: return null
        if (!advertiser.isLive(connect.cameraNonce)) return null   // camera nonce is no longer live
        val known = AppGraph.peers(dao, keys)
        // The same peer map that matched the rider supplies its entry for the accept, and getValue
        // would throw if the returned id were missing from it.
        val riderId = AwareDiscovery.matchRider(connect, known) ?: return null
        // The accept echoes both nonces with this side's port, and the answer also carries the
        // rider's own port from the CONNECT.
        return WifiAwareLink.ConnectAnswer(riderId, AwareDiscovery.encodeAccept(known.getValue(riderId),
            connect.cameraNonce, connect.riderNonce, port), connect.riderPort)
    }
    override fun onStream(stream: ByteStream) {
        controlAttachment.accept(stream) { channel, riderId ->
            withContext(worker) { server.serveAuthenticated(channel, riderId) }   // serve on the worker dispatcher
        }
    }
    override suspend fun beforeAccept(riderId: String) { locks.touch("accept", false) }
    // Locks are only released once the server is no longer busy serving.
    override fun attemptEnded(riderId: String, reason: String) {
        if (!server.busy) locks.releaseSoon(reason)
    }

    /**
     * A rider counts as served while it is either the album server's current client or held by the
     * control attachment.
     */
    override fun serving(riderId: String): Boolean =
        server.client == riderId || controlAttachment.serving(riderId)
}
