package video.pose.app.album

import java.io.File

/**
 * Extracts one frame of [clip] as a JPEG at [out]. Returns whether a
 * file was written.
 *
 * [video.pose.app.album.AndroidAlbumThumbnailer] is the platform implementation.
 */
fun interface AlbumThumbnailer {
    fun make(clip: File, atUs: Long, out: File): Boolean

    /**
     * Always reports false, so every clip is treated as having no thumbnail.
     */
    companion object {
        /** No thumbnails. */
        val NONE = AlbumThumbnailer { _, _, _ -> false }
    }
}
