/*
 * Captures mono 16-bit PCM from a PcmInput and encodes it to AAC with a MediaCodec on its own
 * worker thread, passing encoded samples, format changes, end-of-stream and errors to an
 * EncoderOutputListener. start launches the worker, which starts the codec and the input, anchors
 * an AudioClock on the first good read, queues each PCM chunk with a PTS taken from the running
 * frame count, and drains output between reads. stop, abort and release all raise the shared
 * stopping flag; abort and release also raise aborted, which silences listener callbacks and cuts
 * draining short. Resources are freed at most once under lock, either on the caller's thread or on
 * the worker's exit path. Companion builders configure the codec and its input and release the
 * codec when setup throws.
 */
package video.pose.app.media

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads mono 16-bit PCM from a [PcmInput] and encodes it to AAC on a worker
 * thread. PTS are derived from cumulative sample positions against a clock
 * anchored at the first read.
 */
class AacAudioEncoder private constructor(
    private val record: PcmInput,
    private val codec: MediaCodec,
) : AudioEncoderSession {

    override val name: String = codec.name

    /**
     * Set once, under lock, by start; a non-null worker makes a second start fail and tells
     * release that the worker may still own the resources.
     */
    private var worker: Thread? = null
    /**
     * Atomic because caller threads set it while the worker polls it on every loop pass and again
     * right after each blocking read.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Guarded by lock; lets releaseResources free things only once and makes start fail after a
     * release.
     */
    private var released = false
    /**
     * Set by the worker under lock as its last step; from then on release frees resources on its
     * own thread.
     */
    private var exited = false
    /**
     * Callback left by release while the worker is running; the worker takes and clears it under
     * lock when it exits.
     */
    private var pendingRelease: (() -> Unit)? = null
    private val lock = Any()

    /**
     * Written by the worker thread, read from other threads. The timestamp
     * fields are null when AudioRecord had no timestamp to report.
     */
    @Volatile
    private var snapshot: AudioClockSnapshot? = null

    /**
     * Null until the worker has queued its first chunk and called look.
     */
    override fun clockSnapshot(): AudioClockSnapshot? = snapshot

    /**
     * Set from caller threads; the worker and drain read it before each listener callback and
     * before each drain step.
     */
    @Volatile
    private var aborted = false

    /**
     * Publishes a new snapshot with the anchor data, frames queued so far, the last queued PTS and
     * the current boot-clock time. getTimestamp returning 0 means success; any other result leaves
     * the position and nanoTime fields null. runCatching keeps the previous snapshot if the query
     * throws. The AudioTimestamp object is reused across calls from the worker.
     */
    private fun look(
        clock: AudioClock,
        anchor: String,
        framesWritten: Long,
        lastQueuedPtsUs: Long,
        timestamp: AudioTimestamp,
    ) {
        runCatching {
            val got = record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_BOOTTIME) == 0
            snapshot = AudioClockSnapshot(
                anchor,
                clock.anchorElapsedNs,
                clock.sampleRate,
                framesWritten,
                lastQueuedPtsUs,
                if (got) timestamp.framePosition else null,
                if (got) timestamp.nanoTime else null,
                SystemClock.elapsedRealtimeNanos(),
            )
        }
    }

    override fun start(listener: EncoderOutputListener) {
        synchronized(lock) {
            // Rejects a second start and a start after release; the worker thread runs
            // run(listener) until it exits.
            check(worker == null && !released) { "audio already started or released" }
            worker = Thread({ run(listener) }, "pose-aac").apply { start() }
        }
    }

    override fun stop() {
        // aborted stays false, so once the current read returns the worker sees stopping, queues
        // end-of-stream and drains normally. Errors from stopping the input are ignored.
        stopping.set(true)
        runCatching { record.stop() }
    }

    /**
     * Stops capture without sending EOS or draining. Listener callbacks
     * re-check [aborted] before they are delivered.
     */
    override fun abort() {
        // aborted is written before stopping, so once the worker sees stopping it also sees
        // aborted and skips the end-of-stream drain.
        aborted = true
        stopping.set(true)
        runCatching { record.stop() }
    }

    /**
     * Aborts and frees resources. While the worker is still running, the
     * worker frees them on its exit path and invokes [onReleased] from there;
     * otherwise both happen on the caller's thread.
     */
    override fun release(onReleased: () -> Unit) {
        aborted = true
        stopping.set(true)
        // The check of worker and exited and the worker's taking of pendingRelease both run under
        // lock, so exactly one side frees the resources and invokes the callback.
        val callbackNow = synchronized(lock) {
            if (worker == null || exited) {
                true
            } else {
                pendingRelease = onReleased
                false
            }
        }
        if (callbackNow) {
            releaseResources()
            onReleased()
        }
    }

    /** Stops and releases resources. Only from release() or the worker's exit path. */
    private fun releaseResources() {
        // Only the flag is set under lock; the actual release calls run outside it.
        synchronized(lock) {
            if (released) return
            released = true
        }
        // Each step is wrapped on its own so one failing call does not skip the rest; the input
        // goes first, then the codec is stopped and released.
        runCatching { record.release() }
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    private fun run(listener: EncoderOutputListener) {
        var errorMessage: String? = null
        try {
            // Any Throwable from here to the end of the drain becomes an "audio: ..." error
            // message instead of escaping the thread.
            codec.start()
            record.startRecording()
            // A failed check throws into the catch below, so the listener gets this message
            // through onError.
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "microphone did not start (in use?)"
            }
            // 4096 bytes hold 2048 mono 16-bit frames, about 42.7 ms of audio at 48 kHz.
            val pcm = ByteArray(READ_BYTES)
            val ts = AudioTimestamp()
            var clock: AudioClock? = null
            var anchorSource = "first_read_end"
            // The MIN_VALUE sentinel forces a snapshot right after the first queued chunk.
            var lastLookedFrames = Long.MIN_VALUE
            var submittedFrames = 0L
            var eosQueued = false
            // Set when drain reached end-of-stream inside the main loop; the
            // EOS drain below is then skipped.
            var earlyTerminated = false

            val info = MediaCodec.BufferInfo()
            mainLoop@ while (!stopping.get()) {
                // Waits up to 10 ms; on timeout the input step is skipped but output is still
                // drained below.
                val inIndex = codec.dequeueInputBuffer(10_000)
                if (inIndex >= 0) {
                    val input = codec.getInputBuffer(inIndex)
                        ?: error("null AAC input buffer")
                    // The read length is capped at the input buffer's capacity so the put below
                    // always fits.
                    val read = record.read(pcm, 0, minOf(pcm.size, input.capacity()), AudioRecord.READ_BLOCKING)
                    // stopping is checked after the read: the bytes just read are dropped and the
                    // same input buffer is queued empty as end-of-stream.
                    if (stopping.get()) {
                        // PTS from the anchor when it exists, otherwise the
                        // current boot-clock time.
                        val eosPtsUs = clock?.ptsUsForFrame(submittedFrames)
                            ?: (SystemClock.elapsedRealtimeNanos() / 1000)
                        codec.queueInputBuffer(
                            inIndex, 0, 0, eosPtsUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                        )
                        eosQueued = true
                        break@mainLoop
                    }
                    // Zero, negative error codes and odd byte counts (a split 16-bit sample) all
                    // throw and end the session with onError.
                    check(read > 0 && read % 2 == 0) { "AudioRecord read $read" }
                    // For example, a full 4096-byte read gives 2048 frames.
                    val frames = (read / 2).toLong()
                    // The clock is anchored only once, on the first successful read; every later
                    // PTS comes from it.
                    if (clock == null) {
                        val readEnd = SystemClock.elapsedRealtimeNanos()
                        // Prefer AudioRecord's boottime timestamp; fall back
                        // to the read-end time.
                        val anchored = record.getTimestamp(ts, AudioTimestamp.TIMEBASE_BOOTTIME) == 0
                        if (anchored) {
                            anchorSource = "audiorecord_timestamp_boottime"
                            clock = AudioClock.fromBootTimestamp(
                                ts.nanoTime, ts.framePosition, SAMPLE_RATE,
                            )
                        } else {
                            clock = AudioClock.fromReadEnd(readEnd, frames, SAMPLE_RATE)
                        }
                    }
                    input.clear()
                    input.put(pcm, 0, read)
                    // The PTS is for the first frame of this chunk, computed from the frames
                    // queued before it, so timing follows sample positions rather than the moment
                    // each read returned.
                    val ptsUs = clock.ptsUsForFrame(submittedFrames)
                    codec.queueInputBuffer(inIndex, 0, read, ptsUs, 0)
                    submittedFrames += frames
                    // Refresh the snapshot at most once per second of audio.
                    if (lastLookedFrames == Long.MIN_VALUE ||
                        submittedFrames - lastLookedFrames >= SAMPLE_RATE
                    ) {
                        lastLookedFrames = submittedFrames
                        look(clock, anchorSource, submittedFrames, ptsUs, ts)
                    }
                }
                // A non-blocking drain between reads; true means end-of-stream was seen or the
                // session was aborted, so the end-of-stream phase below is skipped.
                if (drain(codec, info, listener, blocking = false)) { earlyTerminated = true; break@mainLoop }
            }
            if (!earlyTerminated) {
                // stopping is set: signal EOS and drain until AAC reports it.
                runCatching { record.stop() }
                if (!aborted) {
                    // Until end-of-stream is queued, keeps asking for an input buffer while
                    // draining without blocking so the codec can hand buffers back; once it is
                    // queued, drains with a deadline.
                    while (true) {
                        if (aborted || eosQueued) {
                            // Allows 2000 ms in total, with each blocking drain waiting up to 10
                            // ms per dequeue; running out is reported as an error.
                            val deadline = SystemClock.elapsedRealtime() + DRAIN_TIMEOUT_MS
                            while (true) {
                                if (aborted) break
                                if (SystemClock.elapsedRealtime() >= deadline) {
                                    errorMessage = "AAC drain timed out"
                                    break
                                }
                                if (drain(codec, info, listener, blocking = true)) break
                            }
                            break
                        }
                        val inIndex = codec.dequeueInputBuffer(10_000)
                        if (inIndex >= 0) {
                            // Same fallback as the main-loop EOS path: the
                            // anchor if it exists, read-end time before.
                            val eosPtsUs = clock?.ptsUsForFrame(submittedFrames)
                                ?: (SystemClock.elapsedRealtimeNanos() / 1000)
                            codec.queueInputBuffer(
                                inIndex, 0, 0, eosPtsUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            eosQueued = true
                        }
                        // If the drain ends the session before end-of-stream could be queued, the
                        // loop exits without queuing it.
                        if (drain(codec, info, listener, blocking = false)) break
                    }
                }
            }
        } catch (t: Throwable) {
            errorMessage = "audio: ${t.message ?: t.javaClass.simpleName}"
        }
        // Errors go to the listener only when not aborted, and an exception thrown by onError is
        // swallowed.
        if (errorMessage != null && !aborted) runCatching { listener.onError(errorMessage) }
        // Marking exited and taking the pending callback happen in one locked step, matching the
        // check in release.
        val release = synchronized(lock) {
            exited = true
            pendingRelease.also { pendingRelease = null }
        }
        // Without a pending release the resources stay allocated; a later release then frees them
        // itself because exited is true.
        if (release != null) {
            releaseResources()
            release()
        }
    }

    /** Returns true once end-of-stream has been drained or the encoder was aborted. */
    private fun drain(
        codec: MediaCodec,
        info: MediaCodec.BufferInfo,
        listener: EncoderOutputListener,
        blocking: Boolean,
    ): Boolean {
        // Loops until no output is ready (false), end-of-stream arrives (true) or the session is
        // aborted (true). A blocking call waits up to 10 ms per dequeue; otherwise it only polls.
        while (true) {
            if (aborted) return true
            val out = codec.dequeueOutputBuffer(info, if (blocking) DRAIN_WAIT_US else 0)
            when {
                out == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    // The new codec output format is converted and passed on before any sample
                    // that follows it.
                    listener.onFormat(CodecOutputFormat.from(format))
                }
                out >= 0 -> {
                    // Arrival instant of the output, taken before the copy.
                    val arrivalNs = SystemClock.elapsedRealtimeNanos()
                    var csd: ByteArray? = null
                    // Empty buffers and codec-config buffers are not copied and produce no
                    // onSample, though an empty buffer flagged end-of-stream still ends the
                    // stream.
                    if (info.size > 0 &&
                        (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    ) {
                        val buffer = codec.getOutputBuffer(out) ?: error("null AAC output buffer")
                        // Position and limit bound the copy to the valid bytes the codec reported.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        csd = ByteArray(info.size)
                        buffer.get(csd)
                    }
                    val isAudio = true
                    val ptsUs = info.presentationTimeUs
                    val isEos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    // The output buffer goes back to the codec before any callback, so the
                    // listener only ever holds the copied array.
                    codec.releaseOutputBuffer(out, false)
                    // aborted is checked again because an abort may have arrived while the buffer
                    // was being copied.
                    if (csd != null && !aborted) {
                        listener.onSample(ptsUs, isAudio, csd, arrivalNs)
                    }
                    // True is returned on end-of-stream whether or not onEnd was sent.
                    if (isEos) {
                        if (!aborted) listener.onEnd()
                        return true
                    }
                }
                // Other negative codes are ignored; keep draining.
            }
        }
    }

    companion object {
        /**
         * Also serves as the number of frames in one second for the snapshot interval.
         */
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 1
        const val BITRATE = 128_000
        /**
         * Also used as KEY_MAX_INPUT_SIZE, so a codec input buffer is sized for one full read.
         */
        private const val READ_BYTES = 4096
        private const val DRAIN_TIMEOUT_MS = 2_000L
        private const val DRAIN_WAIT_US = 10_000L

        /**
         * Builds an encoder around a caller-supplied [PcmInput], at 96 kbit/s.
         */
        internal fun prepareScreen(input: () -> PcmInput): Result<AacAudioEncoder> = runCatching {
            // The codec is created first; if configuring it or calling input() throws, it is
            // released and the exception rethrown, and runCatching turns it into a failed Result.
            // input() runs only after configure succeeds.
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            try {
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS,
                ).apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_BYTES)
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                AacAudioEncoder(input(), codec)
            } catch (t: Throwable) {
                codec.release()
                throw t
            }
        }

        /**
         * Returns an [AudioEncoderFactory] that prepares an encoder on demand
         * and reports failures through onUnavailable. With a
         * [sharedMicrophone] the encoder reads from it; otherwise it opens its
         * own AudioRecord on the built-in microphone.
         */
        internal fun factory(
            context: Context,
            sharedMicrophone: SharedMicrophone? = null,
        ): AudioEncoderFactory = AudioEncoderFactory { onUnavailable ->
            prepare(context, sharedMicrophone).getOrElse { failure ->
                onUnavailable(failure.message ?: failure::class.java.simpleName)
                // The failure has already been passed to onUnavailable, so the factory gives back
                // null instead of an encoder.
                null
            }
        }

        /** RECORD_AUDIO must be granted before this runs. */
        fun prepare(context: Context, sharedMicrophone: SharedMicrophone? = null): Result<AacAudioEncoder> = runCatching {
            // Checked before any codec or recorder exists; the SecurityException becomes a failed
            // Result.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.RECORD_AUDIO,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("microphone permission missing")
            }
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS,
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_BYTES)
            }
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                if (sharedMicrophone != null) {
                    // Read from the shared, already-open microphone.
                    return@runCatching AacAudioEncoder(sharedMicrophone.input(), codec)
                }
                // Own AudioRecord on the built-in microphone (MIC source).
                val minSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                )
                // getMinBufferSize returns a negative error code when the format is unsupported,
                // which fails this check.
                check(minSize > 0) { "AudioRecord min buffer $minSize" }
                val pcmFormat = AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()
                // The buffer is twice the minimum, but never below 8192 bytes: a 3840-byte minimum
                // gives 8192, a 5000-byte minimum gives 10000.
                val built = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(pcmFormat)
                    .setBufferSizeInBytes(maxOf(minSize * 2, 8192))
                    .build()
                // The uninitialized recorder is released before throwing; the catch below releases
                // the codec.
                if (built.state != AudioRecord.STATE_INITIALIZED) {
                    built.release()
                    error("AudioRecord not initialized")
                }
                AacAudioEncoder(
                    FollowingMicInput(
                        DirectPcmInput(built), AndroidExternalMics(context),
                    ),
                    codec,
                )
            } catch (t: Throwable) {
                // Release errors are swallowed so the original exception is the one rethrown.
                runCatching { codec.release() }
                throw t
            }
        }
    }
}
