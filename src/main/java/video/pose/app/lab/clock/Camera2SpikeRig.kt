/*
 * Runs one Camera2 capture leg. It picks the first back-facing camera, records its
 * characteristics, and opens it on a private handler thread. It then configures a session that
 * feeds a hardware encoder, plus an optional discarding preview reader, and drives a tagged
 * repeating request. Camera and encoder callbacks run on other threads than the caller and share
 * state with it through `lock`, the latches, the volatile flags and a first-failure-wins
 * reference. `tick` and `stop` need the session that `start` stores. `release` acts once and may
 * run at any point. `report` analyses what the callbacks observed and files it in the shared
 * results.
 */
package video.pose.app.lab.clock

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.HardwareBuffer
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import video.pose.app.media.CameraXCaptureHost
import video.pose.app.media.CodecOutputFormat
import video.pose.app.media.EncoderOutputListener
import video.pose.app.media.HardwareVideoEncoder
import video.pose.core.media.StreamPlan

// One Camera2 leg of the clock lab. The session is built here directly and owns
// every object it creates. Every wait is bounded and reported rather than
// joined: a wedged session must not wedge the lab's exit.
class Camera2SpikeRig(
    private val context: Context,
    private val leg: String,
    private val plan: StreamPlan,
    private val timestampBase: Int,
    private val preview: Boolean,
    private val probeMs: Int?,
    private val ledger: ResourceLedger,
    private val sink: ClockLabSink,
    private val scratch: ClockLabScratch,
    private val generations: SpikeGenerations,
    private val results: LegResults,
) : ClockLabRig {
    /**
     * Collects every capture and encoder event from the callbacks; `report` snapshots and analyses
     * it.
     */
    private val observations = ClockLabObservations()
    /**
     * Holds only the first failure reason, because `fail` sets it with `compareAndSet` from null;
     * `checkAlive` turns it into an exception on the caller's thread.
     */
    private val failure = AtomicReference<String?>(null)
    /**
     * Guards `released` and the stored handles, so a callback and `release` never both decide the
     * fate of the same device or session.
     */
    private val lock = Any()
    /**
     * Counted down by `onOpened`, `onDisconnected` or `onError`, so `start` wakes on any outcome
     * of the open.
     */
    private val opened = CountDownLatch(1)
    /**
     * Counted down by the device's `onClosed`; `release` waits on it for up to `CLOSE_MS`.
     */
    private val closed = CountDownLatch(1)
    /**
     * Counted down on the encoder's end of stream or on its error, so `stop` does not sit out the
     * full `EOS_MS` after an encoder failure.
     */
    private val encoderEnded = CountDownLatch(1)
    /**
     * Counted down only once `stop` has begun and the sequence id that ended is the last one
     * submitted.
     */
    private val sequenceDone = CountDownLatch(1)
    /**
     * Written by `stop` on the caller's thread and read by the sequence callbacks on the camera
     * thread.
     */
    @Volatile private var stopping = false
    /**
     * Stays -1 until the first submit, so no sequence callback can match it before then.
     */
    @Volatile private var lastSequence = -1
    /**
     * Read and written only under `lock`; once true, newly delivered devices and sessions are
     * closed instead of stored.
     */
    private var released = false

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var encoder: HardwareVideoEncoder? = null
    private var reader: ImageReader? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var builder: CaptureRequest.Builder? = null
    /**
     * Both generations stay 0 until a session is configured; `own` compares each tag against them.
     */
    private var deviceGeneration = 0L
    private var sessionGeneration = 0L
    /**
     * Post-incremented per submit, so the first request carries seq 0.
     */
    private var seq = 0L
    /**
     * Time, in tick milliseconds, at which the next probe resubmission is due.
     */
    private var nextProbeMs = 0L
    /**
     * Whether sensor timestamps use the realtime (boot-time) source; this is passed to the
     * analysis.
     */
    private var realtime = false
    /**
     * Set from `scratch.close` in `release` and reported afterwards.
     */
    private var scratchBytes = 0L

    // Every encoded sample is observed and written to the scratch file.
    private val encoderListener = object : EncoderOutputListener {
        // The encoder's output format is ignored.
        override fun onFormat(format: CodecOutputFormat) {}
        override fun onSample(
            ptsUs: Long,
            sync: Boolean,
            bytes: ByteArray,
            outputElapsedNs: Long,
        ) {
            // The sample is observed before its bytes go to the scratch file, so a failing write
            // still leaves the observation.
            observations.sample(ptsUs, outputElapsedNs, sync, bytes.size)
            scratch.write(bytes)
        }

        override fun onEnd() {
            encoderEnded.countDown()
        }

        override fun onError(reason: String) {
            // Recording the reason before the countdown lets the `checkAlive` in `stop` throw it
            // as soon as the wait ends.
            fail("encoder: $reason")
            encoderEnded.countDown()
        }
    }

    /**
     * Runs on the camera thread through the executor built in `start`.
     */
    private val deviceCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // The keep decision is made under `lock`, so a `release` that already ran, and saw no
            // device, is matched by closing the camera here.
            val keep = synchronized(lock) {
                if (released) false else {
                    device = camera
                    true
                }
            }
            // Acquired even when the camera is not kept, because `onClosed` releases the entry
            // whenever the camera closes.
            ledger.acquire(CAMERA_DEVICE)
            // A fresh device generation per open; `start` reads it later for the request tags.
            generations.device.incrementAndGet()
            if (!keep) runCatching { camera.close() }
            // Counted down after the device is stored, so `start` finds it when the wait returns.
            opened.countDown()
        }

        override fun onDisconnected(camera: CameraDevice) {
            // No device is stored, so `start` fails in `checkAlive` or on the missing device.
            fail("camera disconnected")
            runCatching { camera.close() }
            opened.countDown()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            // `ERROR_CAMERA_DISABLED` gets a hint appended; other codes are reported bare.
            fail(
                "camera error $error" +
                    if (error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED)
                        " (disabled: is the app on screen?)"
                    else
                        "",
            )
            runCatching { camera.close() }
            opened.countDown()
        }

        override fun onClosed(camera: CameraDevice) {
            // Releases the session entry too, then wakes `release`.
            ledger.release(CAPTURE_SESSION)
            ledger.release(CAMERA_DEVICE)
            closed.countDown()
        }
    }

    // Request tags let the callback tell this session's frames from any stray
    // one.
    private class RequestTag(
        val deviceGeneration: Long,
        val sessionGeneration: Long,
        val seq: Long,
    ) {
        /**
         * Example text: device 2, session 5, seq 0 gives "pose-clock-lab:2/5/0".
         */
        override fun toString() = "pose-clock-lab:$deviceGeneration/$sessionGeneration/$seq"
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Returns null for untagged requests, tags of another type and tags whose device or
        // session generation differs from the current fields; the seq is not checked.
        private fun own(request: CaptureRequest): RequestTag? {
            val tag = request.tag as? RequestTag ?: return null
            return if (
                tag.deviceGeneration != deviceGeneration ||
                tag.sessionGeneration != sessionGeneration
            ) {
                null
            } else {
                tag
            }
        }

        override fun onCaptureStarted(
            s: CameraCaptureSession,
            request: CaptureRequest,
            timestamp: Long,
            frameNumber: Long,
        ) {
            // The stopwatch is read first, so tag checks and bookkeeping do not delay it.
            val stopwatch = SystemClock.elapsedRealtimeNanos()
            val tag = own(request)
            if (tag == null) {
                // Foreign starts, completions and failures are counted; foreign readouts and
                // buffer losses are dropped silently.
                observations.foreign()
                return
            }
            // Pairs the framework frame number and start timestamp with the arrival stopwatch and
            // the submit seq that `observations.tag` recorded.
            observations.started(frameNumber, timestamp, stopwatch, tag.seq)
        }

        override fun onReadoutStarted(
            s: CameraCaptureSession,
            request: CaptureRequest,
            timestamp: Long,
            frameNumber: Long,
        ) {
            if (own(request) == null) return
            observations.readout(frameNumber, timestamp)
        }

        override fun onCaptureCompleted(
            s: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            // The arrival time is taken before the result fields are read.
            val stopwatch = SystemClock.elapsedRealtimeNanos()
            if (own(request) == null) {
                observations.foreign()
                return
            }
            // Any result field may be null; sensitivity is widened from Int to Long.
            observations.completed(
                result.frameNumber,
                stopwatch,
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                result.get(CaptureResult.SENSOR_SENSITIVITY)?.toLong(),
                result.get(CaptureResult.SENSOR_FRAME_DURATION),
                result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW),
            )
        }

        override fun onCaptureFailed(
            s: CameraCaptureSession,
            request: CaptureRequest,
            f: CaptureFailure,
        ) {
            if (own(request) == null) {
                observations.foreign()
                return
            }
            // The failure's reason and its image-captured flag are flattened into one text.
            observations.failed(
                f.frameNumber,
                "reason=${f.reason} imageCaptured=${f.wasImageCaptured()}",
            )
        }

        override fun onCaptureBufferLost(
            s: CameraCaptureSession,
            request: CaptureRequest,
            target: Surface,
            frameNumber: Long,
        ) {
            // Only a lost encoder buffer is counted.
            if (own(request) == null) return
            // Identity comparison with the encoder's input surface, so losses on the preview
            // reader are ignored.
            if (target === encoder?.inputSurface) observations.encoderBufferLost(frameNumber)
        }

        override fun onCaptureSequenceCompleted(
            s: CameraCaptureSession,
            sequenceId: Int,
            frameNumber: Long,
        ) {
            // Completions of earlier sequences replaced by a resubmission do not match
            // `lastSequence` and are ignored.
            if (stopping && sequenceId == lastSequence) sequenceDone.countDown()
        }

        override fun onCaptureSequenceAborted(s: CameraCaptureSession, sequenceId: Int) {
            // An aborted last sequence also ends the wait in `stop`.
            if (stopping && sequenceId == lastSequence) sequenceDone.countDown()
        }
    }

    private fun fail(reason: String) {
        // Later reasons are dropped, so the reported failure is the first one.
        failure.compareAndSet(null, reason)
    }

    private fun checkAlive() {
        // Throws `IllegalStateException` carrying the first recorded reason; does nothing while
        // none is set.
        failure.get()?.let { throw IllegalStateException(it) }
    }

    // Samples the boot-time clock between two monotonic reads; the two
    // differences bracket the offset between the clocks.
    private fun clockDelta(): List<Long> {
        // Example: reads of 100, 1000 and 110 give [890, 900]. The true offset between the clocks
        // lies within that range if the boot-time read fell between the two others.
        val wall1 = System.nanoTime()
        val sys = SystemClock.elapsedRealtimeNanos()
        val wall2 = System.nanoTime()
        return listOf(sys - wall2, sys - wall1)
    }

    /**
     * Every precondition failure throws through `error` or `check`, and the caller's `release`
     * then frees whatever was stored.
     */
    override fun start() {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // First back-facing camera in the id list.
        val id = manager.cameraIdList.firstOrNull { cameraId ->
            manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: error("no back camera")
        val chars = manager.getCameraCharacteristics(id)

        // Compared against the realtime source constant; an unknown or null source reads as false.
        realtime = chars.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
        // Per-frame control is reported only when the latency equals 0; null reports false.
        val syncMaxLatency = chars.get(CameraCharacteristics.SYNC_MAX_LATENCY)
        val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.toList()
            .orEmpty()
        val fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.toList()
            .orEmpty()
        val useCasesAvailable = chars.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES)
            ?.toList()
            .orEmpty()
        // Read only on API 34 and later; below that the record carries "api<34".
        val readoutTimestamp =
            if (Build.VERSION.SDK_INT >= 34) {
                chars.get(CameraCharacteristics.SENSOR_READOUT_TIMESTAMP)
            } else {
                null
            }

        // Emitted before any resource is taken, so the camera's description is logged even when
        // the plan cannot run.
        sink.emit(
            ClockLabRecord(
                "camera",
                "leg" to leg,
                "cameraId" to id,
                "hardwareLevel" to
                    Camera2Names.hardwareLevel(
                        chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL),
                    ),
                "timestampSource" to
                    Camera2Names.timestampSource(
                        chars.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE),
                    ),
                "syncMaxLatency" to Camera2Names.syncMaxLatency(syncMaxLatency),
                "perFrameControl" to (syncMaxLatency == 0),
                "capabilities" to capabilities.map { Camera2Names.capability(it) },
                "readoutTimestamp" to
                    if (Build.VERSION.SDK_INT >= 34) {
                        Camera2Names.readoutTimestamp(readoutTimestamp)
                    } else {
                        "api<34"
                    },
                "sensorOrientation" to
                    chars.get(CameraCharacteristics.SENSOR_ORIENTATION),
                "pipelineMaxDepth" to
                    chars.get(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH)?.toInt(),
                "partialResultCount" to
                    chars.get(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT),
                "fpsRanges" to fpsRanges.map { "${it.lower}-${it.upper}" },
                "streamUseCases" to useCasesAvailable,
                "api" to Build.VERSION.SDK_INT,
            ),
        )

        // A plan whose size the camera cannot stream to the encoder is a
        // precondition failure, not something to settle for.
        val productSize = CameraXCaptureHost.sensorSize(plan.spec.width, plan.spec.height)
        // The encoder stream must match the product size exactly; the sizes found are listed in
        // the error.
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: error("camera has no stream configuration map")
        // A null size list counts as empty, so the check below fails.
        val encoderSizes = map.getOutputSizes(MediaCodec::class.java)?.toList().orEmpty()
        if (productSize !in encoderSizes) {
            error(
                "camera has no ${productSize.width}x${productSize.height} encoder " +
                    "output; it has ${encoderSizes.joinToString(",")}",
            )
        }
        val fpsRange = CameraXCaptureHost.snapFpsRange(plan.spec.fps, fpsRanges)
        // The largest preview size no wider than 854 among those that fit the
        // encoder size (preferring its aspect), else the smallest of them.
        val previewSize: Size? =
            if (!preview) {
                null
            } else {
                // Example: product 1920x1080 with sizes 2560x1440, 1280x720, 854x480 and 640x480.
                // The fitting sizes are the last three, and only 1280x720 is 16:9, since 854x480
                // is not exact. None of the candidates is 854 wide or less, so the smallest,
                // 1280x720, is chosen. A null size list or no fitting size gives no preview.
                map.getOutputSizes(SurfaceTexture::class.java)?.let { sizes ->
                    val fitting = sizes.filter {
                        it.width <= productSize.width &&
                            it.height <= productSize.height
                    }
                    val candidates = fitting
                        .filter { it.width * productSize.height == it.height * productSize.width }
                        .ifEmpty { fitting }
                    candidates
                        .filter { it.width <= 854 }
                        .maxByOrNull { it.width.toLong() * it.height }
                        ?: candidates.minByOrNull { it.width.toLong() * it.height }
                }
            }

        // Every resource is acquired in the same guarded step that stores its
        // handle.
        synchronized(lock) {
            // Throwing inside `synchronized` still releases the lock.
            if (released) error("released before start")
            scratch.open(leg, ledger)
            // The encoder is sized to the product size that the camera has just confirmed.
            val enc = HardwareVideoEncoder.create(plan, productSize.width, productSize.height)
            // These two entries are released together in the encoder's release callback.
            ledger.acquire(ENCODER)
            ledger.acquire(INPUT_SURFACE)
            encoder = enc

            // Owns every camera callback; it is quit last in `release`, so close callbacks can
            // still run on it.
            val worker = HandlerThread("pose-clock-lab-camera")
            worker.start()
            ledger.acquire(CAMERA_THREAD)
            thread = worker
            handler = Handler(worker.looper)
        }
        // Started outside the lock; samples arrive through `encoderListener`.
        encoder!!.start(encoderListener)

        // Posting to the worker's handler means device and session callbacks run on the worker
        // thread, not on the caller's thread.
        val executor = Executor { command -> handler!!.post(command) }

        // Brackets the clock offset before and after the open; both pairs go into the session
        // record.
        val clocksBefore = clockDelta()
        manager.openCamera(id, executor, deviceCallback)
        // A timeout throws with the device possibly still opening; `onOpened` then closes the
        // camera if `release` has already run.
        if (!opened.await(OPEN_MS, TimeUnit.MILLISECONDS)) {
            error("camera not opened within $OPEN_MS ms")
        }
        // Catches a disconnect or error that arrived instead of `onOpened`.
        checkAlive()
        val clocksAfter = clockDelta()

        // The device is null if `release` won the race, or if the open failed.
        val camera = synchronized(lock) { device }
            ?: error(failure.get() ?: "camera closed while opening")

        if (previewSize != null) {
            synchronized(lock) {
                if (released) error("released while configuring")
                // Three private-format buffers sampled by the GPU; the usage flag only declares
                // how the buffers may be used.
                val r = ImageReader.newInstance(
                    previewSize.width, previewSize.height, ImageFormat.PRIVATE, 3,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE,
                )
                // Acquired in the same locked step that stores the reader, so `release` frees it
                // exactly once.
                ledger.acquire(PREVIEW_READER)
                // Discard every frame: this only stands in for a preview surface.
                r.setOnImageAvailableListener(
                    { runCatching { it.acquireLatestImage()?.close() } },
                    handler,
                )
                reader = r
            }
        }

        // SCALER_AVAILABLE_STREAM_USE_CASES_VIDEO_RECORD and _PREVIEW.
        val recordUseCase = 3L
        val previewUseCase = 1L
        // Try the record stream use case first where the camera maps it, then
        // without it.
        val useRecord = recordUseCase in useCasesAvailable
        // The preview output gets its use case only on an attempt that uses one and only when the
        // camera lists the preview case.
        val usePreviewLabel = previewUseCase in useCasesAvailable

        // These four hold the first accepted attempt; `lastError` is overwritten by each failing
        // attempt, so the final error describes the last one.
        var configured: CameraCaptureSession? = null
        var useCaseApplied = false
        var lastError = "session not configured"
        var encoderOutput: OutputConfiguration? = null

        fun buildSession(
            useCase: Boolean,
        ): Triple<CameraCaptureSession?, OutputConfiguration, CaptureRequest.Builder> {
            // Fresh output configuration per attempt.
            val enc = encoder!!
            // Built anew per attempt, so settings from a failed attempt do not carry over.
            val enc2 = OutputConfiguration(enc.inputSurface)
            // The experiment of the spike.
            enc2.setTimestampBase(timestampBase)
            // Off: the start-of-exposure timestamp is the one measured.
            if (Build.VERSION.SDK_INT >= 34) {
                enc2.isReadoutTimestampEnabled = false
            }
            if (useCase) enc2.streamUseCase = recordUseCase
            // Throws if the configuration does not keep the requested timestamp base.
            check(enc2.timestampBase == timestampBase) {
                "timestamp base reads back ${enc2.timestampBase}, asked $timestampBase"
            }
            val outputs = buildList {
                add(enc2)
                reader?.let {
                    val o = OutputConfiguration(it.surface)
                    // The named preview use case only where the camera maps it.
                    if (useCase && usePreviewLabel) o.streamUseCase = previewUseCase
                    add(o)
                }
            }
            // One RECORD-template builder targets every output. It also supplies the session
            // parameters, and, once kept, the repeating request.
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(enc.inputSurface)
                reader?.let { addTarget(it.surface) }
                set(
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    fpsRange,
                )
            }
            // Per-attempt result and latch, so one attempt's outcome is read only from its own
            // callback.
            val result = AtomicReference<CameraCaptureSession?>(null)
            val latch = CountDownLatch(1)
            val callback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // An accepted session is already open: store it before
                    // waking the opener, and close whatever cannot be kept.
                    val keep = synchronized(lock) {
                        if (released) false else {
                            session = s
                            ledger.acquire(CAPTURE_SESSION)
                            true
                        }
                    }
                    if (keep) result.set(s) else runCatching { s.close() }
                    latch.countDown()
                }

                override fun onConfigureFailed(s: CameraCaptureSession) {
                    // The result stays null, which the check below reports as a failed
                    // configuration.
                    latch.countDown()
                }

                override fun onClosed(s: CameraCaptureSession) {
                    // Only a session that was kept acquired the ledger entry.
                    if (result.get() === s) ledger.release(CAPTURE_SESSION)
                }
            }
            val configuration = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                outputs,
                executor,
                callback,
            )
            // Session parameters come from the same request that will be repeated.
            configuration.setSessionParameters(builder.build())
            // A thrown exception is recorded as the error; the latch is then not awaited.
            val accepted = runCatching { camera.createCaptureSession(configuration) }
                .onFailure { lastError = "createCaptureSession: ${it.message ?: it.javaClass.simpleName}" }
                .isSuccess
            // A timeout and a reported failure give different messages; a timed-out session that
            // configures later is still stored in `session` if not yet released.
            if (accepted && !latch.await(CONFIGURE_MS, TimeUnit.MILLISECONDS)) {
                lastError = "session not configured within $CONFIGURE_MS ms"
            } else if (accepted && result.get() == null) {
                lastError = "session configuration failed" +
                    (if (useCase) " (with the stream use case)" else "")
            }
            // A device error during configuration stops the attempts at once.
            checkAlive()
            return Triple(result.get(), enc2, builder)
        }

        // With the record use case available, the first attempt applies it and the second omits
        // it; otherwise there is a single plain attempt.
        val attempts = if (useRecord) listOf(true, false) else listOf(false)
        for (attempt in attempts) {
            val (s, cfg, request) = buildSession(attempt)
            if (s != null) {
                configured = s
                useCaseApplied = attempt
                encoderOutput = cfg
                builder = request
                break
            }
        }
        // Throws the last attempt's error when no attempt produced a session.
        val live = configured ?: error(lastError)
        val encoderConfig = encoderOutput!!

        // Set only after configuration, so every tag submitted from here carries the generations
        // `own` accepts.
        deviceGeneration = generations.device.get()
        sessionGeneration = generations.session.incrementAndGet()

        // Logs the requested timestamp base beside the one read back, and the use case actually
        // applied.
        sink.emit(
            ClockLabRecord(
                "session",
                "leg" to leg,
                "cameraId" to id,
                "deviceGeneration" to deviceGeneration,
                "sessionGeneration" to sessionGeneration,
                "timestampBaseAsked" to Camera2Names.timestampBase(timestampBase),
                "timestampBaseSet" to
                    Camera2Names.timestampBase(encoderConfig.timestampBase),
                "readoutTimestampEnabled" to
                    if (Build.VERSION.SDK_INT >= 34) {
                        encoderConfig.isReadoutTimestampEnabled
                    } else {
                        "api<34"
                    },
                "streamUseCase" to encoderConfig.streamUseCase,
                "streamUseCaseApplied" to useCaseApplied,
                "template" to "RECORD",
                "width" to productSize.width,
                "height" to productSize.height,
                "fpsRange" to "${fpsRange.lower}-${fpsRange.upper}",
                "preview" to previewSize?.let { "${it.width}x${it.height}" },
                "probeMs" to probeMs,
                "encoder" to encoder!!.name,
                "timestampSource" to
                    Camera2Names.timestampSource(
                        chars.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE),
                    ),
                "clockDeltaBeforeOpenNs" to clocksBefore,
                "clockDeltaAfterOpenNs" to clocksAfter,
            ),
        )

        // The first submit starts the stream; probing, if any, begins once `tick` reaches
        // `probeMs`.
        submit(live)
        nextProbeMs = probeMs?.toLong() ?: 0L
    }

    // Each submission carries a fresh tag, so the callbacks can tell which
    // request a frame belongs to.
    private fun submit(live: CameraCaptureSession) {
        // Stopwatches before and after the call bracket `setRepeatingRequest`, and both are
        // recorded with the returned sequence id.
        val sentStopwatch = SystemClock.elapsedRealtimeNanos()
        val tag = RequestTag(deviceGeneration, sessionGeneration, seq++)
        val b = builder!!
        b.setTag(tag)
        val request = b.build()
        // A new repeating request replaces the previous one; the id it returns becomes the
        // sequence that `stop` waits for.
        val sequence = live.setRepeatingRequest(request, captureCallback, handler)
        lastSequence = sequence
        observations.tag(
            tag.seq,
            sentStopwatch,
            SystemClock.elapsedRealtimeNanos(),
            sequence,
        )
    }

    /**
     * Example with `probeMs` 500: at 520 the next probe is due at 1000 and a resubmit goes out; at
     * 2300 the next would be 1500, which is not ahead, so it becomes 2800.
     */
    override fun tick(elapsedMs: Long) {
        checkAlive()
        // Without a probe period, `tick` only checks for a recorded failure.
        val every = probeMs ?: return
        if (elapsedMs < nextProbeMs) return
        nextProbeMs += every
        // Fell behind by more than a period: resynchronise instead of catching up.
        if (nextProbeMs <= elapsedMs) nextProbeMs = elapsedMs + every
        // Re-issue the same request with a fresh tag.
        submit(synchronized(lock) { session } ?: error("session lost"))
    }

    override fun stop() {
        checkAlive()
        val live = synchronized(lock) { session } ?: error("session lost")
        // Set before `stopRepeating`, so the callback for `lastSequence` is recognised even if it
        // comes at once.
        stopping = true
        live.stopRepeating()
        // Bounded: a last sequence that never completes is reported only after
        // the encoder has been drained.
        val drained = sequenceDone.await(SEQUENCE_MS, TimeUnit.MILLISECONDS)
        // End of stream is signalled only after the capture wait, bounded or not.
        encoder!!.signalEndOfStream()
        if (!encoderEnded.await(EOS_MS, TimeUnit.MILLISECONDS)) {
            error("encoder did not drain within $EOS_MS ms")
        }
        checkAlive()
        // The encoder failure and the drain timeout are reported first; a sequence timeout is
        // raised only once the encoder has drained.
        if (!drained) error("the last capture sequence did not complete within $SEQUENCE_MS ms")
    }

    override fun release() {
        // Handles are taken under the lock and closed outside it, because the close callbacks also
        // take `lock`.
        val (camera, codec, images, looper) = synchronized(lock) {
            if (released) return
            released = true
            Quad(device, encoder, reader, thread)
        }
        // Closing the device also ends its session; the wait lets `onClosed` release both ledger
        // entries.
        if (camera != null) {
            runCatching { camera.close() }
            closed.await(CLOSE_MS, TimeUnit.MILLISECONDS)
        }
        if (images != null) {
            runCatching { images.close() }
            ledger.release(PREVIEW_READER)
        }
        // Gated on the encoder's own callback, and bounded.
        if (codec != null) {
            val gone = CountDownLatch(1)
            // Ledger entries are released only in the encoder's own callback; if it never comes
            // within `CLOSE_MS`, they stay.
            codec.release(true) {
                ledger.release(ENCODER)
                ledger.release(INPUT_SURFACE)
                gone.countDown()
            }
            gone.await(CLOSE_MS, TimeUnit.MILLISECONDS)
        }
        if (looper != null) {
            // `quitSafely` lets callbacks already posted run before the thread ends.
            looper.quitSafely()
            runCatching { looper.join(CLOSE_MS) }
            // A thread still alive stays on the ledger as a residue.
            if (!looper.isAlive) {
                ledger.release(CAMERA_THREAD)
            }
        }
        // Runs even when nothing else was opened; its byte count goes into the report.
        scratchBytes = scratch.close(leg, ledger)
    }

    override fun report(sink: ClockLabSink, outcome: String) {
        // The last flag tells the analysis whether the sensor timestamp base was requested.
        val analysis = ClockLabAnalysis.analyse(
            observations.snapshot(),
            realtime,
            timestampBase == OutputConfiguration.TIMESTAMP_BASE_SENSOR,
        )
        results.put(leg, analysis)
        ClockLabReport.emit(
            sink,
            leg,
            outcome,
            analysis,
            "deviceGeneration" to deviceGeneration,
            "sessionGeneration" to sessionGeneration,
            "timestampBase" to Camera2Names.timestampBase(timestampBase),
            "scratchBytes" to scratchBytes,
        )
        // A comparison record is emitted only when `results.compare` returns one.
        results.compare()?.let { sink.emit(it) }
    }

    /**
     * Lets `release` destructure four nullable handles in one statement.
     */
    private class Quad(
        val a: CameraDevice?,
        val b: HardwareVideoEncoder?,
        val c: ImageReader?,
        val d: HandlerThread?,
    ) {
        operator fun component1() = a
        operator fun component2() = b
        operator fun component3() = c
        operator fun component4() = d
    }

    companion object {
        /**
         * Ledger keys; every acquire in this class is matched by a release under the same key.
         */
        const val CAMERA_DEVICE = "camera_device"
        const val CAMERA_THREAD = "camera_thread"
        const val CAPTURE_SESSION = "capture_session"
        const val ENCODER = "encoder"
        const val INPUT_SURFACE = "encoder_input_surface"
        const val PREVIEW_READER = "preview_reader"

        /**
         * Bounds for each wait; none is joined without a limit.
         */
        private const val OPEN_MS = 8000L
        private const val CONFIGURE_MS = 8000L
        private const val CLOSE_MS = 3000L
        private const val SEQUENCE_MS = 2000L
        private const val EOS_MS = 3000L
    }
}
