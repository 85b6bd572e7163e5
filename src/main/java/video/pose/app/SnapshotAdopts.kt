/*
 * Loads the account stamp snapshot once on IO and returns its adopts method bound to that
 * snapshot, so later checks reuse the loaded data.
 */
package video.pose.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.account.metadataAccountId
import video.pose.app.album.AccountStamps
import video.pose.app.album.ClipKey
import video.pose.app.media.originals.OriginalsMount

/**
 * Loads the account stamp snapshot on IO and hands back its
 * [AccountStamps.Snapshot.adopts] check.
 */
internal class SnapshotAdopts(
    private val mount: OriginalsMount,
    private val graph: AppGraph,
) {
    suspend operator fun invoke(): (String, ClipKey, String, String?) -> Boolean {
        val snapshot =
            withContext(Dispatchers.IO) {
                // The account id is the state's value at the moment of the call; later account
                // changes are not followed.
                AccountStamps.load(
                    mount.db,
                    mount.deviceId,
                    graph.account.state.value.metadataAccountId,
                )
            }
        // Each invoke loads a new snapshot and returns a new bound reference.
        return snapshot::adopts
    }
}
