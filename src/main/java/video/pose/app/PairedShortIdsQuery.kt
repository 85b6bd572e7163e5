/*
 * Reads trusted transport peers from the mount database and returns their short ids.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.util.Ids

/** Short ids of PAIRED (trusted) peers. */
class PairedShortIdsQuery(private val mount: OriginalsMount) {
    /**
     * toSet drops duplicate short ids.
     */
    suspend operator fun invoke(scope: CoroutineScope): Set<String> =
        mount.db.trustedPeerDao().transportPeers().map { Ids.shortId(it.peerDeviceId) }.toSet()
}
