/*
 * Wraps a hardware MediaCodec encoder that takes frames from a persistent input Surface and passes
 * each encoded buffer, format change, end of stream or error to one EncoderOutputListener. create
 * checks and builds the MediaFormat through buildFormat and starts a dedicated HandlerThread. It
 * registers the async callback on that thread, so codec callbacks and the posted abort and release
 * work all run there. start must come before requestSyncFrame, setBitrate or signalEndOfStream
 * have any effect, and release comes last. Once aborted or finished is set, output is no longer
 * delivered, and fail sets finished so later failures are not reported.
 */
package video.pose.app.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import video.pose.core.media.BitrateMode
import video.pose.core.media.CaptureSource
import video.pose.core.media.StreamPlan
import video.pose.core.media.VideoSpec

/** Surface encoder: async callbacks, no B-frames, persistent input Surface. */
internal class HardwareVideoEncoder private constructor(
    private val codec: MediaCodec,
    override val inputSurface: Surface,
    private val thread: HandlerThread,
    private val handler: Handler,
    private val frameStats: EncoderFrameStatsListener?,
) : VideoEncoderSession {

    override val name: String = codec.name
    /**
     * Guards started, released and the codec calls made from start, the parameter changes, end of
     * stream and the release task.
     */
    private val lock = Any()
    /**
     * Volatile because start writes it under the lock while the codec thread reads it without the
     * lock.
     */
    @Volatile private var listener: EncoderOutputListener? = null
    private var started = false
    private var released = false

    /**
     * Set by abort and release from any thread; once true, output buffers are dropped and fail
     * stays silent.
     */
    @Volatile private var aborted = false

    /**
     * Set when the end-of-stream buffer has been delivered or by the first failure; output after
     * that is returned to the codec unread.
     */
    @Volatile private var finished = false

    private val callback =
        object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                // Surface input never uses buffer feeding.
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                // Drops unwanted output but still releases the buffer, so its index goes back to
                // the codec.
                if (finished || aborted) {
                    runCatching { codec.releaseOutputBuffer(index, false) }
                    return
                }
                // ok marks a delivered frame and report holds the slice handed out; the finally
                // block uses them to decide which notices to send.
                var ok = false
                var report: java.nio.ByteBuffer? = null
                try {
                    val buffer = codec.getOutputBuffer(index)
                    if (buffer == null) {
                        ok = false
                        report = null
                    } else {
                        // Narrows the buffer to the valid bytes: with offset 16 and size 1000 the
                        // slice covers bytes 16 to 1015 and starts at its own index 0.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val slice = buffer.slice()
                        val outputElapsedNs = android.os.SystemClock.elapsedRealtimeNanos()
                        val sync = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        // Codec-config buffers carry the csd the format already holds; only
                        // encoded frames reach onSample, as a copy taken before the buffer goes
                        // back to the codec in the finally block.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                            val bytes = ByteArray(info.size).also { slice.get(it) }
                            deliver { listener?.onSample(info.presentationTimeUs, sync, bytes, outputElapsedNs) }
                            val stats = frameStats
                            if (stats != null) {
                                val read = readFrameStats(codec, index)
                                deliver { stats.onFrameStats(outputElapsedNs, info.presentationTimeUs, sync, info.size, read?.qp, read?.pictureType) }
                            }
                        }
                        ok = true
                        report = slice
                    }
                } catch (t: Throwable) {
                    ok = false
                    report = null
                    // An exception while reading or delivering ends the session; the buffer is
                    // still released below.
                    fail("output: ${t.message}")
                } finally {
                    // Runs on every path, so each index taken in this call goes back to the codec
                    // once.
                    runCatching { codec.releaseOutputBuffer(index, false) }
                    // End of stream is reported only when the flagged buffer was delivered, and
                    // finished then turns later buffers and failures into no-ops.
                    if (ok && info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        finished = true
                        deliver { listener?.onEnd() }
                    }
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                // Every codec error ends the session through fail, whatever its class; the
                // transient, recoverable or fatal label only goes into the reason text.
                fail(
                    "${if (e.isTransient) "transient" else if (e.isRecoverable) "recoverable" else "fatal"} ${e.errorCode}: ${e.message}"
                )
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                deliver { listener?.onFormat(CodecOutputFormat(format, codec.name)) }
            }
        }

    /**
     * Runs one listener call and turns any exception it throws into a session failure, so a faulty
     * listener cannot break the codec callback.
     */
    private fun deliver(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            fail("listener: ${t.message}")
        }
    }

    /**
     * Reads the per-frame QP and picture type from this buffer's own output format. Returns null
     * below Android 13 or when that format cannot be read. The keys are only present when
     * buildFormat asked for encoding statistics.
     */
    private fun readFrameStats(codec: MediaCodec, index: Int): FrameStats? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        val format = runCatching { codec.getOutputFormat(index) }.getOrNull() ?: return null
        return FrameStats(
            qp = readFrameStatsInt(format, MediaFormat.KEY_VIDEO_QP_AVERAGE),
            pictureType = readFrameStatsInt(format, MediaFormat.KEY_PICTURE_TYPE),
        )
    }

    /**
     * Returns null when the key is absent or cannot be read as an integer, so a missing statistic
     * never fails the frame.
     */
    private fun readFrameStatsInt(format: MediaFormat, key: String): Int? {
        if (!format.containsKey(key)) return null
        return runCatching { format.getInteger(key) }.getOrNull()
    }

    /**
     * qp and pictureType are each null when the codec did not report them.
     */
    internal class FrameStats(
        val qp: Int?,
        val pictureType: Int?,
    )

    /**
     * Reports the first failure and sets finished so that later buffers are dropped. It does
     * nothing after abort or finish, and any exception from the listener's onError is swallowed.
     */
    private fun fail(reason: String) {
        if (aborted || finished) return
        finished = true
        listener?.let { listener -> runCatching { listener.onError(reason) } }
    }

    /**
     * Works once only: a second call or a call after release throws IllegalStateException. The
     * listener is set before codec.start, so callbacks that arrive right away find it.
     */
    override fun start(listener: EncoderOutputListener) {
        synchronized(lock) {
            check(!started && !released) { "encoder already started or released" }
            this.listener = listener
            codec.start()
            started = true
        }
    }

    /**
     * Asks the codec for a key frame. Does nothing before start or after release, and ignores a
     * rejected request.
     */
    override fun requestSyncFrame() {
        synchronized(lock) {
            if (!started || released) return
            runCatching {
                codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            }
        }
    }

    /**
     * Returns true only when the codec accepted the new rate. A zero or negative rate, or a
     * session that is not running, returns false without touching the codec.
     */
    override fun setBitrate(bps: Int): Boolean {
        if (bps <= 0) return false
        synchronized(lock) {
            if (!started || released || finished || aborted) return false
            return runCatching {
                codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps) })
            }.isSuccess
        }
    }

    /**
     * Ends input from the Surface so the codec drains and sends its end-of-stream buffer; a
     * failure here ends the session through fail.
     */
    override fun signalEndOfStream() {
        synchronized(lock) {
            if (!started || released) return
            runCatching { codec.signalEndOfInputStream() }
                .onFailure { fail("signalEndOfInputStream: ${it.message}") }
        }
    }

    /**
     * Sets aborted first, so output and failures are ignored at once. The end-of-input call then
     * runs on the codec thread, after callbacks already queued.
     */
    override fun abort() {
        aborted = true
        handler.post { synchronized(lock) { if (started && !released) runCatching { codec.signalEndOfInputStream() } } }
    }

    /**
     * Stops and releases the codec, and the input Surface if asked, then quits the thread and
     * calls onReleased, all on the codec thread after work already posted. A second call leaves
     * the codec alone but still calls onReleased.
     */
    override fun release(
        releaseInputSurface: Boolean,
        onReleased: () -> Unit,
    ) {
        aborted = true
        val posted = handler.post {
            synchronized(lock) {
                if (!released) {
                    released = true
                    // stop runs only on a started codec, and each step is wrapped so that one
                    // failure does not skip the others.
                    if (started) runCatching { codec.stop() }
                    runCatching { codec.release() }
                    if (releaseInputSurface) runCatching { inputSurface.release() }
                }
            }
            // quitSafely lets messages that are already due finish before the looper ends.
            thread.quitSafely()
            onReleased()
        }
        // Handler.post returns false once the looper is quitting, so onReleased still runs, here
        // on the calling thread.
        if (!posted) onReleased()
    }

    fun getCodecInfo(): MediaCodecInfo = codec.codecInfo

    companion object {
        /**
         * Builds a configured encoder that is not yet started. The callback is set before
         * configure, as async mode requires, and the persistent Surface is attached after
         * configure. On any failure it releases the codec, Surface and thread, then throws an
         * IllegalStateException naming the encoder.
         */
        fun create(
            plan: StreamPlan,
            width: Int,
            height: Int,
            frameStats: EncoderFrameStatsListener? = null,
            configuration: EncoderConfiguration = EncoderConfiguration.EXPLICIT_LEVEL,
        ): HardwareVideoEncoder {
            val codec = MediaCodec.createByCodecName(plan.encoderName)
            var thread: HandlerThread? = null
            var surface: Surface? = null
            try {
                // The capabilities lookup uses the type string the codec itself lists, matched ignoring case.
                val type = codec.codecInfo.supportedTypes.firstOrNull { it.equals(plan.codec.mime, ignoreCase = true) }
                    ?: plan.codec.mime
                val caps = codec.codecInfo.getCapabilitiesForType(type)
                // Encoding statistics are requested only when a frameStats listener is given.
                val format = buildFormat(plan, width, height, caps, configuration, encodingStatistics = frameStats != null)
                thread = HandlerThread("pose-venc").also { it.start() }
                val handler = Handler(thread.looper)
                surface = MediaCodec.createPersistentInputSurface()
                val encoder = HardwareVideoEncoder(codec, surface, thread, handler, frameStats)
                codec.setCallback(encoder.callback, handler)
                // configure gets no output Surface because input comes from the persistent Surface
                // attached through setInputSurface below.
                codec.configure(
                    format,
                    /* surface = */ null,
                    /* crypto = */ null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,
                )
                codec.setInputSurface(surface)
                return encoder
            } catch (t: Throwable) {
                runCatching { codec.release() }
                runCatching { surface?.release() }
                runCatching { thread?.quitSafely() }
                throw IllegalStateException("configure ${plan.encoderName}: ${t.message ?: t.javaClass.simpleName}", t)
            }
        }

        /** MediaFormat for a capable encoder or throw. */
        fun buildFormat(
            plan: StreamPlan,
            width: Int,
            height: Int,
            caps: MediaCodecInfo.CodecCapabilities,
            configuration: EncoderConfiguration,
            encodingStatistics: Boolean = false,
        ): MediaFormat {
            // Throws IllegalStateException for a codec without video capabilities, and
            // IllegalArgumentException from require when the size, Surface input or bitrate mode
            // is not supported.
            val videoCaps = caps.videoCapabilities ?: throw IllegalStateException("not a video encoder")
            require(videoCaps.isSizeSupported(width, height)) { "size ${width}x$height unsupported" }
            require(
                caps.colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            ) { "no surface input" }
            val spec: VideoSpec = plan.spec
            val format =
                MediaFormat.createVideoFormat(plan.codec.mime, width, height).apply {
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, spec.targetBitrateBps)
                    setInteger(MediaFormat.KEY_FRAME_RATE, spec.fps)
                    // Screen capture: cap the rate at which frames reach the encoder.
                    if (plan.source == CaptureSource.SCREEN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, spec.fps.toFloat())
                    }
                    // Key-frame spacing in seconds: 2 at 30 fps gives a key frame about every 60
                    // frames.
                    setInteger(
                        MediaFormat.KEY_I_FRAME_INTERVAL,
                        spec.iFrameIntervalSeconds,
                    )
                    val mode =
                        when (plan.bitrateMode) {
                            BitrateMode.VBR -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
                            BitrateMode.CBR -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                        }
                    // The mode is checked here instead of leaving configure to reject it.
                    require(
                        caps.encoderCapabilities?.isBitrateModeSupported(mode) == true
                    ) { "${plan.bitrateMode} unsupported" }
                    setInteger(MediaFormat.KEY_BITRATE_MODE, mode)
                    // Runs after the keys above, so any key it writes with the same name replaces
                    // theirs.
                    configuration.applyTo(this, plan.codec, width, height, spec.fps)
                    // B-frames are turned off at every API level; below Android 10 the same
                    // setting is written under its string key.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                    } else {
                        setInteger("max-bframes", 0)
                    }
                    // Priority 0 asks the codec for realtime handling.
                    setInteger(MediaFormat.KEY_PRIORITY, 0)
                    // Level 1 statistics carry the average QP and picture type that readFrameStats
                    // reads back per buffer.
                    if (encodingStatistics && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        setInteger(MediaFormat.KEY_VIDEO_ENCODING_STATISTICS_LEVEL, 1)
                    }
                }
            return format
        }
    }
}
