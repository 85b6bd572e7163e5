/*
 * Decodes an attached MP3 clip into 48 kHz mono 16-bit samples. decode checks the clip size, asks
 * the frame reader for a mono track with a positive rate, opens a codec for it, and feeds each
 * compressed sample through TalkCodecPump. A shared drain callback converts every output chunk to
 * shorts and keeps a running count. Once input runs out, decode sends end-of-stream and polls
 * until the pump reports completion. It then joins the chunks and resamples them from the codec's
 * reported rate. The nested finally blocks close the codec before releasing the frame reader.
 */
package video.pose.app.chat

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock

// MP3 -> 48 kHz mono PCM entirely on the platform codec: the frame reader feeds a mono MediaCodec
// mp3 decoder, and its output goes through the shared resampler. Three bounds: the compressed clip
// size, the decoded duration, and a total decode timeout. Any failure throws. The frame reader and
// the codec are injected; the platform ones are what the no-argument constructor uses.
class Mp3ClipDecoder internal constructor(
    private val framesFactory: (ByteArray) -> Mp3Frames,
    private val openCodec: (ClipTrack) -> TalkCodec,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : TalkSpeechSynth {

    constructor() : this(::MediaExtractorMp3Frames, ::openMediaCodec)

    // The decoder only plays the attached clip.
    override fun synthesize(text: String, clip: ByteArray?): ShortArray {
        // The text argument is ignored, and a missing clip throws instead of producing silence.
        val bytes = clip ?: throw IllegalArgumentException("the mp3 decoder needs the attached clip")
        return decode(bytes)
    }

    override fun close() {}

    fun decode(clip: ByteArray): ShortArray {
        // Accepts 1 to 262,144 bytes; an empty or larger clip throws before any reader is created.
        require(clip.isNotEmpty() && clip.size <= MAX_CLIP_BYTES) { "clip size is out of bounds" }
        val frames = framesFactory(clip)
        try {
            val track = frames.track() ?: error("the clip has no MPEG audio track")
            // Stereo clips are rejected here rather than downmixed.
            check(track.channelCount == 1) { "unexpected clip channels ${track.channelCount}" }
            check(track.sampleRate > 0) { "bad clip sample rate" }
            val codec = openCodec(track)
            try {
                val pump = TalkCodecPump(codec, clock,
                    expectedFormat = AudioCodecFormat(track.sampleRate, 1, 2))
                val collected = ArrayList<ShortArray>()
                var total = 0L
                // The total is checked before the chunk is stored, so decoding stops as soon as
                // the running count passes MAX_SAMPLES. That count is taken at the source rate,
                // before resampling.
                val drain: (ByteArray) -> Unit = { bytes ->
                    val pcm = pcm16(bytes)
                    total += pcm.size
                    check(total <= MAX_SAMPLES) { "clip exceeds the duration bound" }
                    if (pcm.isNotEmpty()) collected += pcm
                }
                // One deadline covers every feed and the final drain, so the whole decode is
                // bounded by 5 s rather than each step.
                val deadline = clock() + DECODE_TIMEOUT_MS
                var done = false
                while (!done) {
                    val sample = frames.readSample(SAMPLE_MAX_BYTES)
                    if (sample == null) {
                        val queued = pump.feedUntil(deadline, EMPTY, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, drain)
                        // End-of-stream counts as accepted if it was queued now or the pump had
                        // already reached end of stream.
                        check(queued || pump.endOfStream) { "decoder did not take the end of stream" }
                        // Polls in 10 ms waits until drainReady returns true, failing once the
                        // clock reaches the deadline.
                        while (!pump.drainReady(drain, WAIT_US)) {
                            check(clock() < deadline) { "decoder produced no end within the bound" }
                        }
                        done = true
                    } else {
                        check(sample.bytes.isNotEmpty() && sample.bytes.size <= SAMPLE_MAX_BYTES) {
                            "clip sample exceeds the bound"
                        }
                        check(pump.feedUntil(deadline, sample.bytes, 0, sample.bytes.size, sample.ptsUs, 0, drain)) {
                            "decoder made no input progress"
                        }
                    }
                }
                // Prefers the codec's reported output rate, so for example a 44,100 Hz result is
                // resampled up to 48,000.
                val declared = codec.outputAudioFormat()?.sampleRate ?: track.sampleRate
                // total never exceeds MAX_SAMPLES, so the Int conversion cannot overflow.
                val joined = ShortArray(total.toInt())
                var pos = 0
                for (part in collected) { part.copyInto(joined, pos); pos += part.size }
                return resamplePcm(joined, declared, 48_000, MAX_SAMPLES)
            } finally {
                // Close errors are swallowed so they do not replace an exception already thrown.
                runCatching { codec.close() }
            }
        } finally {
            runCatching { frames.release() }
        }
    }

    private fun pcm16(bytes: ByteArray): ShortArray {
        // asShortBuffer holds half the byte count rounded down, so an odd trailing byte is
        // dropped.
        val shorts = java.nio.ByteBuffer.wrap(bytes)
            .order(java.nio.ByteOrder.nativeOrder()).asShortBuffer()
        return ShortArray(shorts.remaining()).also { shorts.get(it) }
    }

    companion object {
        const val MAX_CLIP_BYTES = 256 * 1024
        const val MAX_DURATION_MS = 60_000L
        /**
         * 48,000 × 60,000 / 1000 = 2,880,000 samples, i.e. 60 s at 48 kHz.
         */
        const val MAX_SAMPLES = (48_000 * MAX_DURATION_MS / 1000).toInt()
        const val DECODE_TIMEOUT_MS = 5_000L
        private const val WAIT_US = 10_000L
        const val SAMPLE_MAX_BYTES = 32 * 1024
        private val EMPTY = ByteArray(0)

        private fun openMediaCodec(track: ClipTrack): TalkCodec {
            val format = MediaFormat.createAudioFormat(track.mime, track.sampleRate, track.channelCount)
            val codec = MediaCodec.createDecoderByType(track.mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
            } catch (t: Throwable) {
                // Releases a codec that failed to configure or start, then rethrows the original
                // error.
                runCatching { codec.release() }
                throw t
            }
            return MediaCodecTalkCodec(codec)
        }
    }
}
