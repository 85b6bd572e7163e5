/*
 * Captures 16-bit mono PCM at 48 kHz, either from a supplied tap or from a microphone AudioRecord,
 * and encodes it to AAC-LC on a dedicated worker thread, handing each encoded frame to an
 * EncoderOutputListener. prepare configures the codec and acquires the PCM input up front, then
 * startGated launches the worker, which checks the admission gate, starts codec and capture, and
 * loops reading, optionally denoising, queueing and draining. stop, abort and release only set
 * shared flags and stop capture; the worker notices them, queues the denoiser tail and
 * end-of-stream, or gives up. Resource release happens once, either on the caller's thread or on
 * the exiting worker if it is still running, with the outcome cached under the lock.
 */
package video.pose.app.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records the microphone (or a supplied PCM tap) as a mono 48 kHz AAC
 * voice-over track, optionally passing the PCM through a [VoiceCaptureChain]
 * denoiser. Presentation times are derived from the capture start time plus
 * the number of frames queued so far.
 */
internal class VoiceoverAacEncoder private constructor(
    private val record: PcmInput,
    private val codec: MediaCodec,
) : VoiceoverEncoder {
    /**
     * Set by stop, abort and release, and polled by the worker before each input buffer and again
     * right after each read.
     */
    private val stopping = AtomicBoolean(false)

    /**
     * Written before stopping in abort and release, so a worker that sees stopping set also sees
     * this flag; it suppresses error reports, samples, onEnd and the denoiser tail.
     */
    @Volatile
    private var aborted = false
    /**
     * Guarded by lock; set once when run finishes, and release uses it to decide whether the
     * worker or the caller frees resources.
     */
    private var exited = false
    /**
     * Release callback parked while the worker is running; the worker takes and clears it on exit.
     */
    private var pending: ((Boolean) -> Unit)? = null
    /**
     * Null until resources are released, then the cached success result returned to any later
     * releaseResources call.
     */
    private var released: Boolean? = null
    /**
     * Non-null once started; together with released this makes a second start, or a start after
     * release, throw.
     */
    private var worker: Thread? = null
    private val lock = Any()

    /** Admission check evaluated on the worker thread before the codec and capture start. */
    @Volatile
    private var gate: () -> Boolean = { true }

    override fun start(listener: EncoderOutputListener) {
        startGated(listener) { true }
    }

    /**
     * Throws IllegalStateException if already started or released; the gate runs on the new
     * thread, not on the caller's.
     */
    override fun startGated(
        listener: EncoderOutputListener,
        admitted: () -> Boolean,
    ) {
        synchronized(lock) {
            check(worker == null && released == null) { "voice-over encoder already started or released" }
            gate = admitted
            worker =
                Thread(
                    { run(listener) },
                    "pose-voiceover-aac",
                ).also(Thread::start)
        }
    }

    /** Requests a graceful end: the worker flushes the denoiser tail and queues EOS. */
    override fun stop() {
        stopping.set(true)
        // Failures from stopping capture are ignored; the worker still sees stopping and finishes
        // the stream.
        runCatching { record.stop() }
    }

    /** Stops capture and abandons the stream without flushing or reporting further samples. */
    override fun abort() {
        aborted = true
        stopping.set(true)
        runCatching { record.stop() }
    }

    /**
     * Forces the abort path, so an encoder still running ends without a tail, EOS samples or onEnd
     * before resources go.
     */
    override fun release(onResult: (Boolean) -> Unit) {
        aborted = true
        stopping.set(true)
        val completeNow =
            synchronized(lock) {
                val workerActive = worker != null && !exited
                if (workerActive) {
                    // The worker releases resources and reports once it exits.
                    pending = onResult
                }
                !workerActive
            }
        // Invoked outside the lock on the caller's thread when no worker is running, including
        // when start was never called.
        if (completeNow) onResult(releaseResources())
    }

    private fun releaseResources(): Boolean {
        synchronized(lock) {
            released?.let { return it }
        }
        // Codec stop failures are ignored; the result is true only if both the PCM input and the
        // codec released without throwing.
        val coded = runCatching { record.release() }.isSuccess
        runCatching { codec.stop() }
        val muxed = runCatching { codec.release() }.isSuccess
        return (coded && muxed).also { ok -> synchronized(lock) { released = ok } }
    }

    /**
     * Any failure, including a denied gate, is reported once as an onError message unless aborted,
     * using the exception class name when there is no message.
     */
    private fun run(listener: EncoderOutputListener) {
        try {
            encode(listener)
        } catch (throwable: Throwable) {
            if (!aborted) {
                val reason = throwable.message ?: throwable.javaClass.simpleName
                runCatching { listener.onError("voiceover audio: $reason") }
            }
        }
        synchronized(lock) {
            exited = true
            // Takes the parked callback under the lock; if release arrived while running, this
            // thread frees resources and passes it the result, otherwise a later release does it.
            pending.also { pending = null }
        }?.let { continuation -> releaseResources().also(continuation) }
    }

    private fun encode(listener: EncoderOutputListener) {
        // A gate that throws counts as a denial, which surfaces as the "not admitted" error.
        check(runCatching(gate).getOrDefault(false)) { "not admitted" }
        codec.start()
        record.startRecording()
        // A stop that races the start is tolerated, so capture not being in the recording state is
        // an error only when no stop was requested.
        check(stopping.get() || record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            "microphone did not start (in use?)"
        }
        val output = MediaCodec.BufferInfo()
        val pcm = ByteArray(READ_BYTES)
        // Capture start time, backdated by the duration of the first read.
        var firstHandoffNs = -1L
        var sampleFrames = 0L
        var inputEnded = false
        // Input buffer left unqueued because the denoiser produced no output yet.
        var endPending = -1
        // If the denoiser cannot be built, raw PCM passes straight through.
        val voiceChain = runCatching { VoiceCaptureChain(VoiceDenoise.enabled) }.getOrNull()
        // 2048 shorts hold one full 4096-byte read.
        val voicePcm = ShortArray(2048)
        val voiceOut = ShortArray(2048)
        val denoisedBytes = ByteArray(4096)
        var voiceChainOff = false
        // With no denoiser there is no tail, so fetchTailOnce returns null at once.
        var tailFlushed = voiceChain == null
        var tailQueued = false
        // Before the first read the current clock stands in for the anchor; afterwards each
        // buffer's time is the anchor plus queued frames, e.g. 48,000 frames queued adds exactly
        // 1,000,000 µs.
        fun presentationUs(): Long {
            val anchor =
                if (firstHandoffNs < 0L) SystemClock.elapsedRealtimeNanos() else firstHandoffNs
            return anchor / 1_000 + sampleFrames * 1_000_000 / SAMPLE_RATE
        }
        fun queuePcm(
            index: Int,
            bytes: ByteArray,
            length: Int,
        ) {
            val input = checkNotNull(codec.getInputBuffer(index)) { "null AAC input buffer" }
            input.clear()
            input.put(bytes, 0, length)
            codec.queueInputBuffer(index, 0, length, presentationUs(), 0)
            // Two bytes per mono 16-bit frame, so a 4096-byte buffer advances the clock by 2048
            // frames, about 42,666 µs.
            sampleFrames += length / 2
        }

        // Runs the denoiser's final flush at most once; it returns null if there is no denoiser,
        // it was disabled, it produced nothing, or finish threw.
        fun fetchTailOnce(): ByteArray? {
            if (tailFlushed) return null
            tailFlushed = true
            if (voiceChainOff) return null
            return runCatching {
                // 1920 samples is 40 ms at 48 kHz.
                val tail = ShortArray(1920)
                val produced = checkNotNull(voiceChain).finish(tail)
                if (produced == 0) {
                    null
                } else {
                    ByteArray(produced * 2).also {
                        for (index in 0 until produced) {
                            val sample = tail[index].toInt()
                            // Little-endian: low byte first, then the high byte.
                            it[index * 2] = sample.toByte()
                            it[index * 2 + 1] = (sample shr 8).toByte()
                        }
                    }
                }
            }.getOrNull()
        }

        try {
            while (true) {
                if (stopping.get()) break
                val input =
                    if (endPending >= 0) {
                        endPending.also { endPending = -1 }
                    } else {
                        codec.dequeueInputBuffer(10_000L)
                    }
                if (input >= 0) {
                    val buffer = checkNotNull(codec.getInputBuffer(input)) { "null AAC input buffer" }
                    // The read is capped at both the local array and the codec buffer's capacity.
                    val read = record.read(pcm, 0, minOf(pcm.size, buffer.capacity()), 0)
                    // The stop check comes after the read, and the PCM just read is dropped when
                    // capture is ending.
                    if (stopping.get()) {
                        // Capture is ending: this input carries the denoiser
                        // tail, or EOS when there is none.
                        val tail = if (aborted) null else fetchTailOnce()
                        if (tail != null) {
                            queuePcm(input, tail, tail.size)
                        } else {
                            inputEnded = true
                            codec.queueInputBuffer(
                                input,
                                0,
                                0,
                                presentationUs(),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                        }
                        // The EOS or tail has been queued on this input; the post-loop phases
                        // handle whichever part remains.
                        break
                    }
                    // A read must give whole 16-bit samples; zero or a negative error code ends
                    // encoding with an error.
                    check(read > 0 && read % 2 == 0) { "AudioRecord read $read" }
                    if (firstHandoffNs < 0L) {
                        // Backdates the anchor by the first read's duration, e.g. 4096 bytes =
                        // 2048 frames → 2048 × 1e9 / 48,000 = 42,666,666 ns earlier.
                        firstHandoffNs = SystemClock.elapsedRealtimeNanos() - read / 2 * 1_000_000_000L / SAMPLE_RATE
                    }
                    var samples = pcm
                    var length = read
                    // Reads above 4096 bytes would overflow the 2048-sample arrays, so they bypass
                    // the denoiser.
                    if (voiceChain != null && !voiceChainOff && read <= 4096) {
                        for (i in 0 until read / 2) {
                            // Masking the low byte stops sign extension from corrupting the high
                            // byte.
                            voicePcm[i] = (pcm[i * 2 + 1].toInt() shl 8 or (pcm[i * 2].toInt() and 0xFF)).toShort()
                        }
                        val produced =
                            runCatching {
                                voiceChain.process(voicePcm, read / 2, voiceOut)
                            }.getOrElse {
                                // A processing failure disables the denoiser for the rest of the
                                // session and this read is queued raw, since -1 leaves samples and
                                // length untouched.
                                voiceChainOff = true
                                -1
                            }
                        if (produced >= 0) {
                            for (i in 0 until produced) {
                                val sample = voiceOut[i].toInt()
                                denoisedBytes[i * 2] = sample.toByte()
                                denoisedBytes[i * 2 + 1] = (sample shr 8).toByte()
                            }
                            samples = denoisedBytes
                            length = produced * 2
                        }
                    }
                    if (length != 0) {
                        queuePcm(input, samples, length)
                    } else {
                        endPending = input
                    }
                }
                // Non-blocking drain after every pass; it returns true once EOS has been emitted
                // or the encoder was aborted.
                if (drain(output, listener, 0L)) return
            }
            // Reached when stopping was seen at the top of the loop, so the denoiser tail and EOS
            // may both still be pending.
            runCatching { record.stop() }
            if (aborted) return
            if (!inputEnded) {
                val tail = fetchTailOnce()
                // A null tail leaves nothing to queue, so the queueing loop is skipped.
                tailQueued = tail == null
                while (!aborted && !tailQueued) {
                    val input =
                        if (endPending >= 0) {
                            endPending.also { endPending = -1 }
                        } else {
                            codec.dequeueInputBuffer(10_000L)
                        }
                    if (input >= 0) {
                        // Only reached with a non-null tail, as the loop runs only when tailQueued
                        // started false.
                        queuePcm(input, tail!!, tail.size)
                        tailQueued = true
                    }
                    if (drain(output, listener, 0L)) return
                }
            }
            // Queues a zero-length EOS buffer if the stop path above did not already do so.
            while (!aborted && !inputEnded) {
                val input = codec.dequeueInputBuffer(10_000L)
                if (input >= 0) {
                    inputEnded = true
                    codec.queueInputBuffer(
                        input,
                        0,
                        0,
                        presentationUs(),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                    )
                }
                if (drain(output, listener, 0L)) return
            }
        } finally {
            // The denoiser is closed on every exit from the input phase, including errors and
            // early returns.
            runCatching { voiceChain?.close() }
        }
        // Blocks up to 100 ms per poll until the codec emits its EOS buffer or an abort ends the
        // wait.
        while (!aborted) {
            if (drain(output, listener, 100_000L)) return
        }
    }

    /**
     * Returns false only when the codec has no output ready within timeoutUs; true means EOS was
     * seen or the encoder was aborted.
     */
    private fun drain(
        output: MediaCodec.BufferInfo,
        listener: EncoderOutputListener,
        timeoutUs: Long,
    ): Boolean {
        while (!aborted) {
            when (val index = codec.dequeueOutputBuffer(output, timeoutUs)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> listener.onFormat(CodecOutputFormat.from(codec.outputFormat))
                else ->
                    if (index >= 0) {
                        val bytes =
                            if (output.size > 0 && output.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                val buffer = checkNotNull(codec.getOutputBuffer(index)) { "null AAC output buffer" }
                                buffer.position(output.offset)
                                buffer.limit(output.offset + output.size)
                                // Bytes are copied out before releaseOutputBuffer hands the buffer
                                // back to the codec.
                                ByteArray(output.size).also(buffer::get)
                            } else {
                                null
                            }
                        val end = output.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val timeUs = output.presentationTimeUs
                        codec.releaseOutputBuffer(index, false)
                        bytes?.let {
                            // Samples encoded after an abort are discarded.
                            if (!aborted) {
                                listener.onSample(
                                    timeUs,
                                    true,
                                    it,
                                    SystemClock.elapsedRealtimeNanos(),
                                )
                            }
                        }
                        if (end) {
                            // EOS is reported only on a graceful finish; an aborted stream ends
                            // silently.
                            if (!aborted) listener.onEnd()
                            return true
                        }
                    }
            }
        }
        // Reached only when aborted, which the caller treats the same as end of stream.
        return true
    }

    internal companion object {
        const val BITRATE = 48_000

        const val SAMPLE_RATE = 48_000

        /**
         * One read of 4096 bytes is 2048 mono frames; it matches the codec's maximum input size
         * and the denoiser arrays.
         */
        private const val READ_BYTES = 4_096

        /**
         * Returns Ready with a configured but unstarted codec and an acquired PCM input, or Failed
         * with a reason and whether cleanup of anything allocated succeeded.
         */
        internal fun prepare(
            context: Context,
            callTap: (() -> PcmInput)? = null,
        ): VoiceoverPrepared {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                val reason = "microphone permission missing"
                // Nothing has been allocated yet, so cleanup is reported as confirmed.
                return VoiceoverPrepared.Failed(reason, true)
            }
            var codec: MediaCodec? = null
            var record: PcmInput? = null
            try {
                val created = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                codec = created
                // Configured here; the codec is started only when capture begins.
                created.configure(
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        SAMPLE_RATE,
                        1,
                    ).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                        setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                        setInteger(
                            MediaFormat.KEY_MAX_INPUT_SIZE,
                            // One PCM read per input buffer.
                            READ_BYTES,
                        )
                    },
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,
                )
                // A tap that throws or yields null falls back to the built-in microphone.
                record = callTap?.let { tap -> runCatching(tap).getOrNull() }
                if (record == null) {
                    val minimum =
                        AudioRecord.getMinBufferSize(
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                        )
                    // getMinBufferSize returns a negative error code for unsupported parameters.
                    check(minimum > 0) { "AudioRecord min buffer $minimum" }
                    val owned =
                        AudioRecord
                            .Builder()
                            .setAudioSource(MediaRecorder.AudioSource.MIC)
                            .setAudioFormat(
                                AudioFormat
                                    .Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(SAMPLE_RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                    .build(),
                            )
                            .setBufferSizeInBytes(maxOf(minimum * 2, 8_192))
                            .build()
                    // Assigned before the state check so that an uninitialized AudioRecord is
                    // still released by the catch block.
                    record = DirectPcmInput(owned)
                    check(owned.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialized" }
                    record = FollowingMicInput(record, AndroidExternalMics(context))
                }
                return VoiceoverPrepared.Ready(VoiceoverAacEncoder(record, created))
            } catch (throwable: Throwable) {
                // Any throwing release marks cleanup as unconfirmed; only the exception's class
                // name is returned as the reason.
                var cleanupConfirmed = true
                record?.let { pcm ->
                    if (runCatching(pcm::release).isFailure) {
                        cleanupConfirmed = false
                    }
                }
                codec?.let {
                    if (runCatching(it::release).isFailure) {
                        cleanupConfirmed = false
                    }
                }
                val reason = throwable.javaClass.simpleName
                return VoiceoverPrepared.Failed(reason, cleanupConfirmed)
            }
        }
    }
}
