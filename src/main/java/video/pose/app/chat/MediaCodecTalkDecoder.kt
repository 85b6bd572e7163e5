/*
 * Decodes voice chat payloads into 16-bit PCM, delivered as ShortArray chunks. Each payload is a
 * run of length-prefixed compressed access units. Each unit goes through TalkCodecPump with a
 * timestamp taken from a running sample count, so timestamps continue across decode calls on one
 * instance. End of stream is signalled once with requestEnd, and drainEnd then collects the
 * remaining output. The companion builds the MediaFormat and codec-specific data from the stream
 * description and wraps a started MediaCodec in a new instance.
 */
package video.pose.app.chat

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class MediaCodecTalkDecoder(
    private val codec: TalkCodec,
    private val samplesPerAu: Int = 1024
) : TalkDecoder {
    private val pump = TalkCodecPump(codec = codec)
    /**
     * Counts the samples fed so far across all decode calls; every presentation timestamp is
     * derived from it.
     */
    private var totalSamples = 0L
    /**
     * Makes sure the end-of-stream flag is queued at most once.
     */
    private var endQueued = false

    override fun decode(payload: ByteArray, drain: (ShortArray) -> Unit) {
        val drainBytes = pcmDrain(drain)
        var offset = 0
        var chunks = 0
        // Each access unit is prefixed by a 2-byte big-endian length.
        while (offset + 2 <= payload.size) {
            // Example: prefix bytes 0x01 0x20 give length 288. Masking with 0xff stops negative
            // bytes from sign-extending.
            val length = ((payload[offset].toInt() and 0xff) shl 8) or
                (payload[offset + 1].toInt() and 0xff)
            offset += 2
            // A zero length, or a length that runs past the payload, rejects it with
            // IllegalArgumentException; units fed before that point stay fed.
            require(length > 0 && offset + length <= payload.size) { "bad voice chunk framing" }
            // Example: after two units of 1024 samples, totalSamples is 2048 and ptsUs is 2048 *
            // 1,000,000 / 48000 = 42666 after integer division.
            pump.feed(
                bytes = payload,
                offset = offset,
                size = length,
                ptsUs = totalSamples * 1_000_000L / 48000,
                flags = 0,
                drain = drainBytes
            )
            totalSamples += samplesPerAu.toLong()
            offset += length
            chunks += 1
        }
        // A payload shorter than two bytes yields no units and is rejected here; a single trailing
        // byte after the last unit is ignored by the loop.
        require(chunks > 0) { "empty voice chunk" }
        pump.drainReady(drainBytes, 0L)
    }

    override fun requestEnd(drain: (ShortArray) -> Unit) {
        if (endQueued) return
        endQueued = true
        // The end flag is sent with an empty input stamped with the next timestamp in sequence.
        pump.feed(
            bytes = ByteArray(0),
            offset = 0,
            size = 0,
            ptsUs = totalSamples * 1_000_000L / 48000,
            flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM,
            drain = pcmDrain(drain)
        )
    }

    override fun drainEnd(drain: (ShortArray) -> Unit): Boolean = pump.drainReady(pcmDrain(drain), 0L)

    override fun close() {
        codec.close()
    }

    /**
     * Output bytes are read in the device's native byte order, two bytes per sample, so an odd
     * trailing byte is dropped.
     */
    private fun pcmDrain(drain: (ShortArray) -> Unit): (ByteArray) -> Unit = { bytes ->
        val shorts = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
            .get(shorts)
        drain(shorts)
    }

    companion object {
        // AAC-LC AudioSpecificConfig for 48 kHz mono.
        private val AUDIO_SPECIFIC_CONFIG = byteArrayOf(0x11, 0x88.toByte())

        internal fun configOf(stream: TalkVoiceStream): Pair<String, List<ByteArray>> = when {
            // Only 48 kHz mono is accepted, matching the fixed 48000 used for timestamps and for
            // the format in open.
            stream.voice.rate != 48_000 || stream.voice.ch != 1 ->
                throw IllegalArgumentException("unsupported voice ${stream.voice.rate}Hz/${stream.voice.ch}ch")
            stream.voice.codec == "opus" ->
                MediaFormat.MIMETYPE_AUDIO_OPUS to TalkOpus.decoderCsd(stream.voice, stream.fromStart)
            stream.voice.codec == "aac-lc" ->
                MediaFormat.MIMETYPE_AUDIO_AAC to listOf(AUDIO_SPECIFIC_CONFIG)
            else -> throw IllegalArgumentException("unknown voice codec ${stream.voice.codec}")
        }

        @Throws(IOException::class)
        fun open(stream: TalkVoiceStream): TalkDecoder {
            val (mime, csd) = configOf(stream)
            // Fails with IllegalStateException when no samples-per-unit value is known for this
            // voice.
            val samplesPerAu = checkNotNull(ChatEnvelope.samplesPerAu(stream.voice))
            val format = MediaFormat.createAudioFormat(mime, 48_000, 1)
            csd.forEachIndexed { index, bytes ->
                format.setByteBuffer("csd-$index", ByteBuffer.wrap(bytes))
            }
            val decoder = MediaCodec.createDecoderByType(mime)
            // If configure or start throws, the codec is released before the error is rethrown, so
            // it is not leaked.
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
            } catch (t: Throwable) {
                runCatching { decoder.release() }
                throw t
            }
            return MediaCodecTalkDecoder(MediaCodecTalkCodec(decoder), samplesPerAu)
        }
    }
}
