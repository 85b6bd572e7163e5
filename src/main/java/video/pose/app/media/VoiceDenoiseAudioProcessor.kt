package video.pose.app.media

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * A [BaseAudioProcessor] that denoises 48 kHz mono 16-bit PCM through a
 * [VoiceDenoiser]. Any other format passes through untouched.
 *
 * Media3 calls queueInput / onQueueEndOfStream / onFlush / onReset from the
 * audio thread, so the denoiser state needs no extra locking.
 */
class VoiceDenoiseAudioProcessor(
    /** Handed to each [VoiceDenoiser] and reset together with it. */
    private val gate: DenoiseGate = WindDetector(),
    private val open: () -> DenoiseFrames? = RnnoiseNative::open,
) : BaseAudioProcessor() {

    private var denoiser: VoiceDenoiser? = null
    private var tail: ByteBuffer? = null

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        resetDenoiser()
        if (inputAudioFormat.sampleRate != 48000 ||
            inputAudioFormat.channelCount != 1 ||
            inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
        ) {
            runCatching { Log.i("PoseDenoise", "voice-over bypass: $inputAudioFormat") }
            // NOT_SET leaves the processor inactive, so Media3 skips it and the audio passes
            // through.
            return AudioProcessor.AudioFormat.NOT_SET // passthrough: don't activate
        }
        return inputAudioFormat // SAME rate / channels / encoding out as in
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val samples = inputBuffer.remaining() / 2
        if (samples == 0) return
        val pcm = ShortArray(samples)
        // Reads from a duplicate so the input position moves only below. An odd trailing byte is
        // left unconsumed: 961 bytes gives 480 samples and 960 bytes read.
        inputBuffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm)
        inputBuffer.position(inputBuffer.position() + samples * 2)

        // Created lazily, so a flush or reset gives the next input a fresh denoiser.
        val d = denoiser ?: VoiceDenoiser(gate, open = open).also { denoiser = it }
        write(collect { d.process(pcm, samples, it) })
    }

    override fun onQueueEndOfStream() {
        val d = denoiser ?: return
        // Kept in tail rather than the output buffer, which may still hold unread data from the
        // last queueInput. For example, 480 samples become 960 bytes.
        val chunks = collect { d.finish(it) } // flush whatever the denoiser still holds
        val total = chunks.sumOf { it.size }
        if (total == 0) return
        tail = ByteBuffer.allocateDirect(total * 2).order(ByteOrder.nativeOrder()).apply {
            val sb = asShortBuffer()
            chunks.forEach { sb.put(it) }
        }
    }

    override fun getOutput(): ByteBuffer {
        val main = super.getOutput()
        if (main.hasRemaining()) return main
        val t = tail
        // Handed out once, only after the main output is drained.
        if (t != null) { tail = null; return t }
        return main // nothing left — BaseAudioProcessor returns the empty sentinel
    }

    /**
     * End is reported only after the tail has been taken.
     */
    override fun isEnded(): Boolean = super.isEnded() && tail == null

    override fun onFlush() = resetDenoiser()

    override fun onReset() = resetDenoiser()

    private fun resetDenoiser() {
        denoiser?.close()
        denoiser = null
        tail = null
        gate.reset()
    }

    private inline fun collect(produce: ((ShortArray) -> Unit) -> Unit): List<ShortArray> {
        val out = ArrayList<ShortArray>(1)
        produce { out.add(it) }
        return out
    }

    private fun write(chunks: List<ShortArray>) {
        val total = chunks.sumOf { it.size }
        if (total == 0) return
        val byteSize = total * 2
        val buf = replaceOutputBuffer(byteSize)
        val sb: ShortBuffer = buf.asShortBuffer()
        chunks.forEach { sb.put(it) }
        // Writing through the ShortBuffer view does not move buf's position, so it is set by hand
        // before flip makes bytes 0 to byteSize readable.
        buf.position(byteSize)
        buf.flip()
    }
}
