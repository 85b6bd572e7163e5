package video.pose.app.album.threads

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.File
import kotlin.math.max

/**
 * [FrameDecoder] that resolves the sample at or before [timeUs] via
 * `MediaExtractor`, then renders it via `MediaMetadataRetriever` with
 * OPTION_CLOSEST, scaled so its long edge matches the requested size
 * where the API level and the source dimensions allow it.
 */
object RetrieverDecoder : FrameDecoder {

    // Ceiling on the number of samples the look-ahead scan reads.
    private const val MAX_GOP_SAMPLES = 1000
    // How far past the target time the scan keeps reading samples.
    private const val LOOKAHEAD_US = 1_000_000L

    override fun decode(file: File, timeUs: Long, longEdgePx: Int): Pair<Bitmap, Long>? {
        // The frame is requested at a real sample time, so the returned time is that sample's
        // time, not timeUs.
        val sampleUs = sampleAtOrBefore(file, timeUs) ?: return null
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.path)
            val srcW = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val srcH = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            val scale = if (srcW > 0 && srcH > 0) {
                // For example, a 1920x1080 source with longEdgePx 480 gives scale 0.25 and a
                // 480x270 frame. A larger longEdgePx gives a scale above 1.
                longEdgePx.toFloat() / max(srcW, srcH)
            } else 1f
            val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && srcW > 0 && srcH > 0) {
                // getScaledFrameAtTime needs API 27 (O_MR1). Each scaled side is kept at least 1.
                r.getScaledFrameAtTime(
                    sampleUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    max(1, (srcW * scale).toInt()),
                    max(1, (srcH * scale).toInt()),
                )
            } else {
                // Pre-OMR1 / dimensions unreadable: fall back to a full-res
                // render.
                r.getFrameAtTime(sampleUs, MediaMetadataRetriever.OPTION_CLOSEST)
            }
            if (bmp != null) bmp to sampleUs else null
        } catch (_: Exception) {
            null
        } finally {
            // A failure in release is swallowed so it cannot replace the result.
            runCatching { r.release() }
        }
    }

    /**
     * Greatest sample time `<= timeUs` in the file's first video track.
     * Returns null when the file has no video track, no such sample was
     * found, or the file can't be read.
     */
    internal fun sampleAtOrBefore(file: File, timeUs: Long): Long? {
        val x = MediaExtractor()
        return try {
            x.setDataSource(file.path)
            val track = (0 until x.trackCount).firstOrNull { ti ->
                x.getTrackFormat(ti).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return null
            x.selectTrack(track)
            x.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Step forward from the sync sample, keeping the latest sample
            // time not past `timeUs`; stop at end of stream, once past
            // `timeUs + LOOKAHEAD_US`, or after MAX_GOP_SAMPLES samples.
            var best: Long? = null
            var i = 0
            while (i < MAX_GOP_SAMPLES) {
                val st = x.sampleTime
                if (st < 0L) break
                // Samples come in decode order, so times can go backwards. The largest time not
                // past timeUs is kept, not the last one read.
                if (st <= timeUs && (best == null || st > best)) best = st
                // i counts only successful advances. If every sample read is past timeUs, best
                // stays null.
                if (st <= timeUs + LOOKAHEAD_US && x.advance()) i++ else break
            }
            best
        } catch (_: Exception) {
            null
        } finally {
            runCatching { x.release() }
        }
    }
}
