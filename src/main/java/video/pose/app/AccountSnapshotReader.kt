/*
 * Loads the account stamp snapshot for the mounted database and device, keyed by the current
 * metadata account id.
 */
package video.pose.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.account.metadataAccountId
import video.pose.app.album.AccountStamps
import video.pose.app.media.originals.OriginalsMount

internal class AccountSnapshotReader(
    private val mount: OriginalsMount,
    private val graph: AppGraph,
) {
    /**
     * The database read runs on the IO dispatcher while the caller suspends until the snapshot is
     * built.
     */
    suspend operator fun invoke(): AccountStamps.Snapshot =
        withContext(Dispatchers.IO) {
            AccountStamps.load(
                mount.db,
                mount.deviceId,
                graph.account.state.value.metadataAccountId,
            )
        }
}
