/*
 * Reads stored media files for the live backlog, each under a lease on that single path that is
 * held only while its bytes are read.
 */
package video.pose.app.media

import java.io.File

import video.pose.core.media.ImmutableAssetReader

/** [ImmutableAssetReader] that reads each path under a media lease held for
 *  that single path; a refused lease throws [MediaLeaseRefusedException]. */
internal class LeasedAssetReader(
    private val media: LeasedMedia,
    private val root: File,
) : ImmutableAssetReader {
    /**
     * Returns null for a path that OwnedMediaFile rejects as unsafe, while a refused lease throws
     * instead of returning null.
     */
    override fun read(path: String): ByteArray? =
        try {
            media.read(OWNER, setOf(path), refused = { throw MediaLeaseRefusedException(OWNER) }) {
                try {
                    OwnedMediaFile.readAll(root, path)
                } catch (_: UnsafeMediaPathException) {
                    null
                }
            }
        } catch (_: IllegalArgumentException) {
            null
        }

    private companion object {
        const val OWNER = "live-backlog"
    }
}
