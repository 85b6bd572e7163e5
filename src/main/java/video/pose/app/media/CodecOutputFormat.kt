package video.pose.app.media

import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * A codec's output format as the init builders read it: the codec-specific data (csd-0, csd-1...)
 * copied out of the format's buffers, the picture or audio parameters it declares, and the name
 * of the codec that produced it when known.
 */
class CodecOutputFormat(format: MediaFormat, val codecName: String? = null) {
    val mime: String? = format.getString(MediaFormat.KEY_MIME)
    val width: Int? = format.intOrNull(MediaFormat.KEY_WIDTH)
    val height: Int? = format.intOrNull(MediaFormat.KEY_HEIGHT)
    val sampleRate: Int? = format.intOrNull(MediaFormat.KEY_SAMPLE_RATE)
    val channelCount: Int? = format.intOrNull(MediaFormat.KEY_CHANNEL_COUNT)

    /** The csd buffers in index order, each copied so later codec writes cannot change them. */
    val csd: List<ByteArray> = generateSequence(0) { it + 1 }
        .map { if (format.containsKey("csd-$it")) format.getByteBuffer("csd-$it") else null }
        .takeWhile { it != null }
        .map { it!!.bytes() }
        .toList()

    companion object {
        fun from(format: MediaFormat) = CodecOutputFormat(format)

        private fun MediaFormat.intOrNull(key: String): Int? = if (containsKey(key)) getInteger(key) else null

        private fun ByteBuffer.bytes(): ByteArray = duplicate().let { b -> ByteArray(b.remaining()).also { b.get(it) } }
    }
}
