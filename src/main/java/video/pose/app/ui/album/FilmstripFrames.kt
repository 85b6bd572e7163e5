/*
 * Opens a Reader for a file, which returns a bitmap for a given time and height, or null.
 */
package video.pose.app.ui.album

import android.graphics.Bitmap
import java.io.File

fun interface FilmstripFrames {
    interface Reader : AutoCloseable {
        fun frame(timeUs: Long, height: Int): Bitmap?
    }

    fun open(file: File): Reader
}
