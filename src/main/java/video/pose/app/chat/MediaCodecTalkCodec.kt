/*
 * Adapts an Android MediaCodec to the TalkCodec interface, so callers work with buffer indices and
 * a sealed output result instead of raw codec status codes. Input goes in three steps: dequeue an
 * index, fill the buffer from inputBuffer, then queue it. Output goes through dequeueOutput, is
 * read through outputBuffer, and is handed back with releaseOutput using the same index. The
 * format queries read the codec's current output format, and close shuts the codec down.
 */
package video.pose.app.chat

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

internal class MediaCodecTalkCodec(
    private val codec: MediaCodec
) : TalkCodec {
    /**
     * Shared by every dequeueOutput call and overwritten on each one, which is why its fields are
     * copied into the returned Buffer.
     */
    private val info = MediaCodec.BufferInfo()

    override fun dequeueInput(timeoutUs: Long): Int {
        return codec.dequeueInputBuffer(timeoutUs)
    }

    override fun inputBuffer(index: Int): ByteBuffer? {
        return codec.getInputBuffer(index)
    }

    override fun queueInput(index: Int, offset: Int, size: Int, ptsUs: Long, flags: Int) {
        codec.queueInputBuffer(index, offset, size, ptsUs, flags)
    }

    override fun dequeueOutput(timeoutUs: Long): TalkCodecOutput {
        return when (val result = codec.dequeueOutputBuffer(info, timeoutUs)) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> TalkCodecOutput.TryAgain
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> TalkCodecOutput.FormatChanged
            else -> {
                // Any negative status other than the two handled above fails here with
                // IllegalStateException, so it is never passed on as a buffer index.
                check(result >= 0) { "unexpected codec result $result" }
                TalkCodecOutput.Buffer(
                    index = result,
                    offset = info.offset,
                    size = info.size,
                    flags = info.flags,
                    ptsUs = info.presentationTimeUs
                )
            }
        }
    }

    override fun outputBuffer(index: Int): ByteBuffer? {
        return codec.getOutputBuffer(index)
    }

    override fun releaseOutput(index: Int) {
        codec.releaseOutputBuffer(index, false)
    }

    /**
     * Collects csd-0, csd-1 and csd-2 in that order and skips absent keys. Any exception while
     * reading the format gives an empty list instead of propagating.
     */
    override fun outputCsd(): List<ByteArray> = runCatching {
        val format = codec.outputFormat ?: return@runCatching emptyList()
        (0..2).mapNotNull { index ->
            val key = "csd-$index"
            if (!format.containsKey(key)) return@mapNotNull null
            // The duplicate has its own position, so rewinding and reading it leave the format's
            // own buffer untouched.
            val duplicate = format.getByteBuffer(key)?.duplicate() ?: return@mapNotNull null
            duplicate.rewind()
            ByteArray(duplicate.remaining()).also { duplicate.get(it) }
        }
    }.getOrDefault(emptyList())

    override fun outputAudioFormat(): AudioCodecFormat? {
        val format = codec.outputFormat ?: return null
        // When the output format omits the encoding key, 16-bit PCM is assumed.
        val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
        } else {
            AudioFormat.ENCODING_PCM_16BIT
        }
        // Sample rate and channel count are read without a key check, so a missing key throws out
        // of this method, unlike outputCsd.
        return AudioCodecFormat(
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            encoding = encoding
        )
    }

    /**
     * Each step is wrapped on its own, so release still runs when stop throws.
     */
    override fun close() {
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }
}
