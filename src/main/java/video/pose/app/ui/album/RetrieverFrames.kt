package video.pose.app.ui.album

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build

import java.io.File

/**
 * Filmstrip frames from `MediaMetadataRetriever`, taken at `OPTION_CLOSEST_SYNC`. API 27+ asks the
 * retriever for frames already scaled to the requested height. One retriever is held open per reader
 * and released when the reader is closed.
 */
internal object RetrieverFrames : FilmstripFrames {
    override fun open(file: File): FilmstripFrames.Reader {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
        } catch (e: Exception) {
            runCatching { retriever.release() } // don't strand a half-opened native retriever we never handed back
            throw e
        }
        return object : FilmstripFrames.Reader {
            override fun frame(timeUs: Long, height: Int): Bitmap? =
                if (Build.VERSION.SDK_INT >= 27) {
                    // Width is capped at eight times the height, so a 60px request allows up to
                    // 480px wide. Frames narrower than 8:1 are therefore sized by height.
                    retriever.getScaledFrameAtTime(
                        timeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        height * 8,
                        height,
                    )
                } else {
                    // Below API 27 the frame comes back at full size. Null means no frame.
                    @Suppress("DEPRECATION")
                    retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }

            /**
             * Release failures are swallowed, and let {} makes close return Unit.
             */
            override fun close() = runCatching { retriever.release() }.let {}
        }
    }
}
