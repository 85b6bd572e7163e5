/*
 * Wraps a single-path media read under the owner label album-self and returns the file bytes or
 * null.
 */
package video.pose.app

import video.pose.app.media.OwnedMediaFile
import video.pose.app.media.UnsafeMediaPathException
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.media.SealedAsset

/// Reads this device's own sealed originals; an unsafe media path reads as null.
internal class OwnMediaReader(private val mount: OriginalsMount) {
    /**
     * Null comes back both when the guarded read refuses the path and when the path is rejected as
     * unsafe.
     */
    suspend fun read(asset: SealedAsset): ByteArray? =
        mount.media.read(
            owner = "album-self",
            paths = setOf(asset.relativePath),
            refused = { null },
            block = {
                try {
                    OwnedMediaFile.readAll(mount.mediaRoot, asset.relativePath)
                } catch (e: UnsafeMediaPathException) {
                    null
                }
            },
        )
}
