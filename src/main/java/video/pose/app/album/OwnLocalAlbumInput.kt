/*
 * Wraps an open file descriptor of local media with its duration, playback source and size in
 * bytes.
 */
package video.pose.app.album

import android.os.ParcelFileDescriptor

class OwnLocalAlbumInput internal constructor(
    private val descriptor: ParcelFileDescriptor,
    val durationMs: Long,
    val source: ClipPlaybackSource?,
    internal val sizeBytes: Long,
) {
    /**
     * A path into the process's own descriptor table, so code that takes a path reads this already
     * open file.
     */
    val readPath: String = "/proc/self/fd/${descriptor.fd}"
    internal val input = ParcelFileDescriptor.AutoCloseInputStream(descriptor)

    /**
     * Closing the auto-close stream also closes the descriptor it wraps.
     */
    internal fun close() { input.close() }
}
