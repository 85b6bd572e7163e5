/*
 * Extracts one frame of a clip with MediaMetadataRetriever, sized through albumFrame with
 * maxEdgePx, and writes it as a JPEG; any exception deletes the output file and returns false.
 */
package video.pose.app.album

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

/** The platform thumbnailer: one frame from the clip. */
class AndroidAlbumThumbnailer(private val maxEdgePx: Int = 512) : AlbumThumbnailer {
    override fun make(clip: File, atUs: Long, out: File): Boolean {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(clip.path)
            // A missing frame returns false before the output file is opened.
            val frame = retriever.albumFrame(atUs, maxEdgePx = maxEdgePx) ?: return false
            try {
                // Returns compress's own success flag, at JPEG quality 82.
                return FileOutputStream(out).use { frame.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            } finally {
                // The bitmap is recycled whether compression succeeds or throws.
                frame.recycle()
            }
        } catch (e: Exception) {
            // A failed extraction leaves no partial file behind.
            out.delete()
            return false
        } finally {
            // Release errors are swallowed so they cannot replace the result already returned.
            runCatching { retriever.release() }
        }
    }
}
