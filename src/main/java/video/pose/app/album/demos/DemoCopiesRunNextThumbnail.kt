package video.pose.app.album.demos

import java.io.File

/**
 * Writes the thumbnail of [first] into [bytes], going through a temporary
 * file so that a finished thumbnail only appears by rename.
 */
internal class DemoCopiesRunNextThumbnail(
    private val bytes: File,
    private val copies: DemoCopies,
    private val first: File,
) {
    suspend operator fun invoke() {
        val thumb = File(bytes, "picture.jpg")
        // The temporary file sits in the same bytes directory, so the rename never crosses
        // directories.
        val tmp = File(bytes, "picture.jpg.tmp")
        // A failed make or rename leaves the temporary file behind, so drop it
        if (!copies.thumbnailer.make(first, 0L, tmp)
            || !tmp.renameTo(thumb)
        ) {
            tmp.delete()
        }
    }
}
