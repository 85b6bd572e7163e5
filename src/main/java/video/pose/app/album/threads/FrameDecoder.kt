package video.pose.app.album.threads

import android.graphics.Bitmap

import java.io.File

/**
 * Decodes a still frame from a video file.
 */
interface FrameDecoder {
    /**
     * Decodes the frame for [timeUs], scaled so its long edge is [longEdgePx],
     * paired with the frame's timestamp; `null` when no frame can be decoded.
     */
    fun decode(
        file: File,
        timeUs: Long,
        longEdgePx: Int,
    ): Pair<Bitmap, Long?>?
}
