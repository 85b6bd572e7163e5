package video.pose.app

import video.pose.app.album.listedOwner
import video.pose.app.media.originals.OriginalsMount

/** Is [owner] a listed owner for this device, given the stored peers and the readable set? */
internal class ListedOwnerCheck(
    private val mount: OriginalsMount,
    private val readable: () -> Set<String>,
) {
    /**
     * Stored peers and the readable set are read afresh on every call, so changes apply without
     * rebuilding.
     */
    suspend operator fun invoke(owner: String): Boolean =
        listedOwner(mount.deviceId, owner, mount.db.albumDao().peers(), readable())
}
