/*
 * Records a watch of a copy with the album authority, keyed to this device's copy of the read
 * session, run and camera.
 */
package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.album.AlbumAuthority
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.CopyKey
import video.pose.app.media.originals.OriginalsMount

/** Records with the authority that the copy of [AlbumReadKey] on this device was watched now. */
private class AppGraphAlbumPartsCopyReadUsed(
    private val mount: OriginalsMount,
    private val authorityRef: Ref.ObjectRef<AlbumAuthority>,
) : suspend (AlbumReadKey) -> Unit {
    override suspend fun invoke(key: AlbumReadKey) {
        // The authority sits in a shared reference filled later; an empty reference throws instead
        // of skipping the record.
        val authority = authorityRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property authority has not been initialized")
        // The copy key takes its device from the mount and the rest from the read key, and the
        // time is wall-clock milliseconds.
        authority.watched(
            CopyKey(mount.deviceId, key.sessionId, key.runId, key.cameraId),
            System.currentTimeMillis(),
        )
    }
}
