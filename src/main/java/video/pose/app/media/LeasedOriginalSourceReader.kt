/*
 * Runs every read through the leased media under a fixed owner for just the requested path; the
 * first callback throws a lease-refused exception, and the second calls the wrapped reader.
 */
package video.pose.app.media

import video.pose.core.cloud.OriginalSource
import video.pose.core.cloud.OriginalSourceReader

class LeasedOriginalSourceReader internal constructor(
    private val media: LeasedMedia,
    private val delegate: OriginalSourceReader,
) : OriginalSourceReader {
    override fun read(relativePath: String, expectedBytes: Int): OriginalSource =
        media.read(
            OWNER,
            setOf(relativePath),
            { throw MediaLeaseRefusedException(OWNER) },
            { delegate.read(relativePath, expectedBytes) },
        )

    private companion object {
        const val OWNER = "original-upload"
    }
}
