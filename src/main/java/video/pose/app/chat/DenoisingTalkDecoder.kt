package video.pose.app.chat

import video.pose.app.media.VoiceDenoise
import video.pose.app.media.VoiceDenoiser

/**
 * Wraps a base [TalkDecoder] so every decoded block is run through a [VoiceDenoiser]
 * before reaching its sink. When the inner decoder reports the end of the stream,
 * the denoiser's remaining tail is flushed via [VoiceDenoiser.finish].
 *
 * If no denoiser can be created for a stream, the base decoder is returned unchanged.
 */
class DenoisingTalkDecoder(
    private val inner: TalkDecoder,
    private val denoiser: VoiceDenoiser,
) : TalkDecoder {
    override fun decode(payload: ByteArray, drain: (ShortArray) -> Unit) {
        inner.decode(payload) { pcm -> denoiser.process(pcm) { drain(it) } }
    }

    override fun requestEnd(drain: (ShortArray) -> Unit) {
        inner.requestEnd { pcm -> denoiser.process(pcm) { drain(it) } }
    }

    override fun drainEnd(drain: (ShortArray) -> Unit): Boolean {
        val drained = inner.drainEnd { pcm -> denoiser.process(pcm) { drain(it) } }
        // The tail is flushed only once the inner decoder reports it is fully drained. Flushing
        // earlier could emit the tail before blocks that are still pending.
        if (drained) denoiser.finish(drain)
        return drained
    }

    override fun close() {
        // finally releases the denoiser even when closing the inner decoder throws.
        try {
            inner.close()
        } finally {
            denoiser.close()
        }
    }

    companion object {
        /** The production factory: wraps a [MediaCodecTalkDecoder] in a denoiser per stream. */
        val production: TalkDecoderFactory = factory { stream -> MediaCodecTalkDecoder.open(stream) }

        fun factory(open: TalkDecoderFactory) = TalkDecoderFactory { stream ->
            val base = open.open(stream)
            // If the denoiser cannot be created, fall back to the ordinary decoder.
            val denoiser = runCatching { VoiceDenoise.streamFor(stream.voice.rate, stream.voice.ch) }.getOrNull()
            denoiser?.let { DenoisingTalkDecoder(base, it) } ?: base
        }
    }
}
