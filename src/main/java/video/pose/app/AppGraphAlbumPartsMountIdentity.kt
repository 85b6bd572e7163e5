/*
 * Supplies the album identity port with the mount's device id as the installed identity.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount
import video.pose.core.album.AlbumIdentityPort

private class AppGraphAlbumPartsMountIdentity(
    private val mount: OriginalsMount,
) : AlbumIdentityPort {
    override suspend fun installed() = mount.deviceId
}
