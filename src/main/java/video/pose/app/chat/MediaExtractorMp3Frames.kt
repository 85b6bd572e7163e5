/*
 * Reads compressed audio samples from an in-memory file through MediaExtractor, exposing the
 * chosen track's format and returning one sample at a time. An anonymous MediaDataSource serves
 * the extractor's reads straight from the byte array. The constructor picks a track with
 * selectMpegTrack from the tracks' MIME types. When none is chosen, track stays -1 and both
 * track() and readSample() return null.
 */
package video.pose.app.chat

import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer

internal class MediaExtractorMp3Frames(private val bytes: ByteArray) : Mp3Frames {
    private val source = object : MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            // A position at or past the end returns -1 to report end of data.
            if (position < 0L || position >= bytes.size) return -1
            // Example: with 100 bytes, a read of 32 at position 90 copies 10.
            val copied = minOf(size, bytes.size - position.toInt())
            System.arraycopy(bytes, position.toInt(), buffer, offset, copied)
            return copied
        }

        override fun getSize(): Long = bytes.size.toLong()

        override fun close() = Unit
    }
    private val extractor = MediaExtractor()
    private var track = -1

    init {
        try {
            extractor.setDataSource(source)
            // Pairs each track index with its MIME type and drops tracks whose format has no MIME
            // string.
            val mime = (0 until extractor.trackCount).mapNotNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.let { index to it }
            }
            track = selectMpegTrack(mime) ?: -1
            if (track >= 0) extractor.selectTrack(track)
        } catch (t: Throwable) {
            runCatching { extractor.release() }
            throw t
        }
    }

    override fun track(): ClipTrack? {
        if (track < 0) return null
        val format = extractor.getTrackFormat(track)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
        return ClipTrack(
            mime = mime,
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        )
    }

    override fun readSample(maxBytes: Int): ClipSample? {
        if (track < 0) return null
        val buffer = ByteBuffer.allocate(maxBytes)
        // A negative size means no samples remain, so null is returned without advancing.
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) return null
        // Rejects empty samples, and sizes larger than the buffer or the whole file, with
        // IllegalStateException.
        check(size > 0 && size <= maxBytes && size <= bytes.size) { "invalid mp3 sample size $size" }
        val sample = ByteArray(size)
        buffer.position(0)
        buffer.get(sample, 0, size)
        // The timestamp is read before advance, so it belongs to the sample just copied.
        val ptsUs = extractor.sampleTime
        extractor.advance()
        return ClipSample(sample, ptsUs)
    }

    override fun release() {
        runCatching { extractor.release() }
        runCatching { source.close() }
    }
}
