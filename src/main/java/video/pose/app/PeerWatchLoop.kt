/*
 * Watches the album database for peer changes while it stays open. On each change it recomputes
 * whether any paired peer exists and pokes both the Wi-Fi Aware link and the LAN link with
 * "pairing".
 */
package video.pose.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import video.pose.app.album.collectWhileOpen
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.app.nearby.lan.LanLink
import video.pose.app.v2link.RoomV2PeerKeys

class PeerWatchLoop(
    private val mount: OriginalsMount,
    private val appGraph: AppGraph,
    private val linkRef: Ref.ObjectRef<WifiAwareLink>,
    private val lan: LanLink,
    private val dao: TrustedPeerDao,
    private val keys: RoomV2PeerKeys,
) {
    suspend fun run() {
        collectWhileOpen({ mount.db.isOpen }, { mount.db.albumDao().peersChanged() }) {
            appGraph.pairedAndroid = try {
                AppGraph.peers(dao, keys).isNotEmpty()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // The link is read from the reference on each change, so whichever link is current
            // gets poked.
            linkRef.element.poke("pairing")
            lan.poke("pairing")
        }
    }
}
