/*
 * Runs real CameraX capture legs through a lazily built capture platform whose camera host and
 * encoders are wrapped, so frame starts, probes, device events and encoder samples land in the
 * observations of whichever leg `current` points at. The first `start` of any leg builds the
 * shared host, lifecycle, executors and platform in `ensure`; later legs reuse them. Each leg
 * binds (or not, for HELD), takes a fresh token, opens a video-only stream and waits on latches
 * fed by its capture sink. `stop` and the rig's `release` close or abort the stream. The bench's
 * `release` then tears the shared pieces down in order: idle wait, unbind, device-close wait,
 * executor shutdown.
 */
package video.pose.app.lab.clock

import android.content.Context
import android.hardware.camera2.CameraMetadata
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraSelector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import video.pose.app.camera.CaptureLifecycle
import video.pose.app.media.AndroidCapturePlatform
import video.pose.app.media.CameraTimingFacts
import video.pose.app.media.CameraXCaptureHost
import video.pose.app.media.DetachOutcome
import video.pose.app.media.EncoderOutputListener
import video.pose.app.media.EncoderSurfaceHost
import video.pose.app.media.EncoderSurfaceListener
import video.pose.app.media.FrameTimingListener
import video.pose.app.media.HardwareVideoEncoder
import video.pose.app.media.Media3InitFactory
import video.pose.app.media.VideoEncoderFactory
import video.pose.app.media.VideoEncoderSession
import video.pose.core.media.CaptureOpenRequest
import video.pose.core.media.CaptureSink
import video.pose.core.media.EncodedSample
import video.pose.core.media.Fmp4
import video.pose.core.media.InitResult
import video.pose.core.media.MediaDiagnostics
import video.pose.core.media.OpenedCapture
import video.pose.core.media.SampleTiming
import video.pose.core.media.ServiceOffsetPrior
import video.pose.core.media.StreamPlan
import video.pose.core.media.TrackKind

/**
 * Clock-lab rig that runs real CameraX capture through [AndroidCapturePlatform]. The capture host
 * and the hardware encoder are wrapped so that frame starts, probes, device events and encoder
 * samples of the current leg are recorded, and the camera, binding, encoder and executor
 * resources are tracked in the [ResourceLedger].
 */
class CameraXBench(
    private val context: Context,
    val plan: StreamPlan,
    val ledger: ResourceLedger,
    val sink: ClockLabSink,
    val scratch: ClockLabScratch,
    val results: LegResults,
) {
    /**
     * In `start`, FRESH and PAUSED_THEN_FRESH run the same prepare, bindFresh and resume sequence;
     * HELD performs no bind and emits a "held" bind record.
     */
    enum class Bind { FRESH, HELD, PAUSED_THEN_FRESH }

    /**
     * These five fields are null until the first `ensure`, which sets them under `lock`. They are
     * never reset, so later legs share the same host, lifecycle and threads.
     */
    private var host: CameraXCaptureHost? = null
    private var lifecycle: CaptureLifecycle? = null
    private var platform: AndroidCapturePlatform? = null
    private var control: ScheduledExecutorService? = null
    private var callbacks: ExecutorService? = null

    /**
     * Seeded with the elapsed-realtime milliseconds at construction. Each started leg takes the
     * next value, so legs of one bench get distinct, increasing tokens.
     */
    private val tokens = AtomicLong(SystemClock.elapsedRealtime())

    /** The leg currently being measured. */
    @Volatile
    private var current: Leg? = null

    /**
     * Count of device_opened events minus device_closed events across all legs; bench `release`
     * polls it down to zero.
     */
    private val devicesOpen = AtomicInteger()
    private var released = false
    private val lock = Any()

    /**
     * Idempotent under `lock`: it returns the existing platform when there is one, and throws
     * IllegalStateException once `release` has run.
     */
    private fun ensure(): AndroidCapturePlatform = synchronized(lock) {
        check(!released) { "released" }
        platform?.let { return@synchronized it }
        val app = context.applicationContext
        val host = CameraXCaptureHost(app)
        // `current` is read once per event, so the counters and the emitted record refer to the
        // same leg even if a new leg starts concurrently.
        host.diagnosticsSink = { event, fields ->
            val live = current
            if (event == "device_opened") {
                devicesOpen.incrementAndGet()
                ledger.acquire(CAMERAX_DEVICE)
                live?.deviceOpened?.incrementAndGet()
            }
            if (event == "device_closed") {
                devicesOpen.decrementAndGet()
                ledger.release(CAMERAX_DEVICE)
                live?.deviceClosed?.incrementAndGet()
            }
            sink.emit(ClockLabRecord("host_event", linkedMapOf("leg" to live?.name, "event" to event) + fields))
        }
        this.host = host
        lifecycle = CaptureLifecycle()
        control = Executors.newSingleThreadScheduledExecutor { Thread(it, "pose-clock-lab-control") }
        callbacks = Executors.newSingleThreadExecutor { Thread(it, "pose-clock-lab-sink") }
        // One ledger entry covers both executors; it is released only when both terminate in time.
        ledger.acquire(PLATFORM_THREADS)

        // The stream id is ignored; events are tagged with the current leg's name instead.
        val diagnostics = object : MediaDiagnostics {
            override fun event(streamId: String, name: String, fields: Map<String, Any?>) {
                sink.emit(ClockLabRecord("platform_event", linkedMapOf("leg" to current?.name, "event" to name) + fields))
            }
        }
        // The platform receives the Tee rather than the raw host, so probe submissions and
        // frame-timing callbacks pass through the leg counters first.
        val surfaceHost = Tee(host)

        // Every encoder the platform creates is wrapped in a Tap, which acquires ENCODER in the
        // ledger as soon as it is constructed.
        val encoderFactory = VideoEncoderFactory { profile, width, height ->
            Tap(HardwareVideoEncoder.create(profile, width, height))
        }

        val created = AndroidCapturePlatform(
            surfaceHost,
            encoderFactory,
            null,
            Media3InitFactory(Fmp4::avcInit),
            diagnostics,
            control = control!!,
            callbacks = callbacks!!,
            sensorClockLog = { line ->
                Log.i("posevideo", line)
                current?.clockLines?.add(line)
                sink.emit(ClockLabRecord("clock_line", *arrayOf("leg" to current?.name, "line" to line)))
            },
        )
        // The platform is stored only after construction succeeds; it is the field `ensure` checks
        // to decide whether to build anything.
        platform = created
        created
    }

    /**
     * Teardown: waits for the platform to go idle, unbinds, and polls until no camera device is
     * left open, each within a bounded timeout, before shutting the executors down.
     */
    fun release() {
        // Snapshot taken under the lock with `released` set first, so a second call returns at
        // once and any later `ensure` throws.
        val (host, lifecycle, platform) = synchronized(lock) {
            if (released) return
            released = true
            Triple(host, lifecycle, platform)
        }
        if (platform != null) {
            // Polls every 20 ms for up to CLOSE_MS (10 s). After the deadline teardown continues
            // even if the platform is still busy.
            val deadline = SystemClock.elapsedRealtime() + CLOSE_MS
            while (!platform.isIdle() && SystemClock.elapsedRealtime() < deadline) Thread.sleep(20)
        }
        if (host != null && lifecycle != null) {
            // Unbind runs on the main thread within BIND_MS (8 s), and the lifecycle is destroyed
            // only after unbind returns. Any exception, including the timeout, counts as false,
            // which leaves BINDING held in the ledger.
            val unbound = runCatching {
                runBlocking(Dispatchers.Main) { withTimeout(BIND_MS) { host.unbind().also { lifecycle.destroy() } } }
            }.getOrElse { false }
            if (unbound) ledger.release(BINDING)
            val deadline = SystemClock.elapsedRealtime() + CLOSE_MS
            // Waits for device_closed events to bring the open-device count to zero, with the same
            // 10 s bound.
            while (devicesOpen.get() > 0 && SystemClock.elapsedRealtime() < deadline) Thread.sleep(20)
        }
        var clean = true
        val executors = listOfNotNull(control, callbacks)
        executors.forEach { it.shutdown() }
        // Short-circuit `&&`: once one executor fails to terminate in time or throws, `clean`
        // stays false and later executors are not awaited. For example, control terminating and
        // callbacks timing out leaves `clean` false.
        executors.forEach { clean = runCatching { clean && it.awaitTermination(CLOSE_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false) }
        // PLATFORM_THREADS is released only when at least one executor existed and every executor
        // awaited terminated within its timeout.
        if (clean && executors.isNotEmpty()) ledger.release(PLATFORM_THREADS)
        // Cleared last, so callbacks arriving during teardown are still attributed to the leg.
        current = null
    }

    /**
     * Each call returns an independent rig with its own Leg; nothing touches the camera until
     * `start`. `stop` depends on `start` having created the platform.
     */
    fun leg(name: String, bind: Bind): ClockLabRig =
        object : ClockLabRig {
            private val leg = Leg(name)
            // Becomes true only after binding and the scratch open succeed. `release` uses it to
            // skip the abort and the scratch close for legs that failed earlier in `start`.
            private var begun = false
            private var scratchBytes = 0L

            override fun start() {
                // Creates the shared platform on the first start; after it returns, `host` and
                // `lifecycle` are non-null.
                val platform = ensure()
                val host = this@CameraXBench.host!!
                val lifecycle = this@CameraXBench.lifecycle!!
                val spec = plan.spec
                // Null only for HELD; a Bound or Failed result otherwise.
                val handle: CameraXCaptureHost.BindResult? =
                    when (bind) {
                        Bind.FRESH ->
                            runBlocking(Dispatchers.Main) {
                                withTimeout(BIND_MS) {
                                    // The lifecycle is resumed only on a Bound result. The whole
                                    // block is limited to 8 s, and a timeout propagates out of
                                    // `start`.
                                    lifecycle.prepare()
                                    host.bindFresh(lifecycle, CameraSelector.DEFAULT_BACK_CAMERA, spec.width, spec.height, spec.fps)
                                        .also { if (it is CameraXCaptureHost.BindResult.Bound) lifecycle.resume() }
                                }
                            }
                        Bind.HELD -> null
                        Bind.PAUSED_THEN_FRESH ->
                            runBlocking(Dispatchers.Main) {
                                withTimeout(BIND_MS) {
                                    lifecycle.prepare()
                                    host.bindFresh(lifecycle, CameraSelector.DEFAULT_BACK_CAMERA, spec.width, spec.height, spec.fps)
                                        .also { if (it is CameraXCaptureHost.BindResult.Bound) lifecycle.resume() }
                                }
                            }
                    }
                if (handle !== null) {
                    // Guarded so repeated fresh binds keep a single BINDING entry. The acquire
                    // happens before the result is inspected, so the entry is also held after a
                    // Failed bind.
                    if (!ledger.holds(BINDING)) ledger.acquire(BINDING)
                    // A Failed result becomes an IllegalStateException carrying its reason.
                    val bound = handle as? CameraXCaptureHost.BindResult.Bound
                        ?: error("bind: ${(handle as CameraXCaptureHost.BindResult.Failed).reason}")
                    sink.emit(
                        ClockLabRecord(
                            "bind",
                            *arrayOf(
                                "leg" to name,
                                "how" to bind.name.lowercase(),
                                "width" to bound.sensorWidth,
                                "height" to bound.sensorHeight,
                                "fpsRange" to "${bound.fpsRange.lower}-${bound.fpsRange.upper}",
                                "timestampSource" to Camera2Names.timestampSource(bound.timestampSource),
                                "streamUseCaseApplied" to bound.streamUseCaseApplied,
                                "viewfinderBound" to bound.viewfinderBound,
                                "perFrameControl" to host.timingFacts.perFrameControl,
                                "minFrameNs" to host.timingFacts.minFrameNs,
                            ),
                        ),
                    )
                } else {
                    sink.emit(ClockLabRecord("bind", *arrayOf("leg" to name, "how" to "held")))
                }
                // The token is taken after binding. `current` is published only after the scratch
                // file is open, so samples never reach an unopened scratch.
                leg.token = tokens.incrementAndGet()
                scratch.open(name, ledger)
                current = leg
                begun = true

                val token = leg.token
                // Every callback ignores its token argument and writes to this leg. `opened` is
                // counted down by onOpened, onFailed and onClosed, so `start` stops waiting as
                // soon as the stream opens, fails or closes.
                val opened = object : CaptureSink {
                    override fun onOpened(token: Long, actual: OpenedCapture) {
                        leg.actual = actual
                        leg.opened.countDown()
                    }

                    override fun onInit(token: Long, kind: TrackKind, init: InitResult) {
                        leg.inits.incrementAndGet()
                    }

                    override fun onSample(token: Long, kind: TrackKind, sample: EncodedSample) {
                        leg.delivered.incrementAndGet()
                        val verdict =
                            when (val timing = sample.timing) {
                                is SampleTiming.Bounded -> "bounded"
                                is SampleTiming.Untrusted -> timing.reason.wire
                            }
                        // Kotlin's ConcurrentMap getOrPut uses putIfAbsent, so concurrent first
                        // samples with the same verdict end up sharing one counter.
                        leg.verdicts.getOrPut(verdict) { AtomicInteger() }.incrementAndGet()
                        scratch.write(sample.bytes)
                    }

                    override fun onFailed(token: Long, reason: String) {
                        leg.failure.compareAndSet(null, reason)
                        leg.opened.countDown()
                    }

                    // Releases both latches: an early close also wakes a waiting `start`.
                    override fun onClosed(token: Long, clean: Boolean) {
                        leg.clean = clean
                        leg.opened.countDown()
                        leg.closed.countDown()
                    }
                }
                // The plan is copied with audio disabled, so only video samples are expected.
                val request = CaptureOpenRequest(token, plan.copy(audioEnabled = false), false, opened)
                platform.open(request)
                // After the wait, failure is checked first, then closure. For example, an
                // onClosed(clean = true) arriving before onOpened sets `clean`, and the check
                // throws "stream closed before it opened".
                check(leg.opened.await(OPEN_MS, TimeUnit.MILLISECONDS)) { "stream not opened within $OPEN_MS ms" }
                leg.failure.get()?.let { error(it) }
                check(leg.clean == null) { "stream closed before it opened" }
            }

            // The only per-tick work is surfacing an asynchronous failure recorded by the sink.
            override fun tick(elapsedMs: Long) {
                leg.failure.get()?.let { error(it) }
            }

            // Throws if the close does not arrive within 10 s. A recorded failure takes precedence
            // over an unclean close.
            override fun stop() {
                val platform = this@CameraXBench.platform!!
                platform.close(leg.token)
                check(leg.closed.await(CLOSE_MS, TimeUnit.MILLISECONDS)) { "stream not closed within $CLOSE_MS ms" }
                leg.failure.get()?.let { error(it) }
                check(leg.clean == true) { "stream closed unclean" }
            }

            override fun release() {
                // A non-zero count means onClosed has not been received. Exceptions from abort are
                // swallowed, and the await result is ignored.
                if (begun && leg.closed.count != 0L) {
                    // A stream that has not closed yet is aborted, then awaited.
                    runCatching { platform?.abort(leg.token) }
                    leg.closed.await(CLOSE_MS, TimeUnit.MILLISECONDS)
                }
                // The byte count returned by the scratch close is kept for the report.
                if (begun) scratchBytes = scratch.close(name, ledger)
            }

            override fun report(sink: ClockLabSink, outcome: String) {
                // `realtime` is false when the host is null or its timestamp source is not
                // REALTIME.
                val observations = leg.observations.snapshot()
                val analysis =
                    ClockLabAnalysis.analyse(
                        observations,
                        realtime = host?.timestampSource == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
                        // CameraX sets no sensor timestamp base on the encoder output.
                        sensorBase = false,
                    )
                // Stored before `compare`, so the comparison can include this leg; it emits a
                // record only when `compare` returns non-null.
                results.put(name, analysis)
                val actual = leg.actual
                sink.emit(
                    ClockLabRecord(
                        "camerax_leg",
                        *arrayOf(
                            "leg" to name,
                            "outcome" to outcome,
                            "bind" to bind.name.lowercase(),
                            "deviceOpened" to leg.deviceOpened.get(),
                            "deviceClosed" to leg.deviceClosed.get(),
                            "devicesOpenNow" to devicesOpen.get(),
                            "priorHeard" to leg.priorHeard.get(),
                            "priorWidthNs" to leg.priorWidthNs,
                            "deviceLostHeard" to leg.lostHeard.get(),
                            "framesReported" to leg.observations.frameCount(),
                            "probesSubmitted" to leg.probesSubmitted.get(),
                            "framesWithProbe" to leg.probeFrames.get(),
                            "probeValuesSeen" to leg.probeValues.size,
                            "encoderSamples" to leg.observations.sampleCount(),
                            "delivered" to leg.delivered.get(),
                            "inits" to leg.inits.get(),
                            "verdicts" to
                                leg.verdicts.entries
                                    .sortedBy { it.key }
                                    .joinToString(",") { "${it.key}:${it.value.get()}" },
                            "clockLines" to leg.clockLines.size,
                            "clean" to leg.clean,
                            "failure" to leg.failure.get(),
                            "encoder" to actual?.encoderName,
                            "rotation" to actual?.rotationDegrees,
                        ),
                    ),
                )
                ClockLabReport.emit(sink, name, outcome, analysis, "scratchBytes" to scratchBytes)
                results.compare()?.let { sink.emit(it) }
            }
        }

    /**
     * Written from callback threads: counters are atomic, and the two latches are one-shot, so a
     * Leg serves exactly one open/close cycle.
     */
    inner class Leg(val name: String) {
        /**
         * Set in `start` before the leg is published; used by `stop` and `release` to close or
         * abort the stream.
         */
        var token = 0L

        @Volatile
        var actual: OpenedCapture? = null

        @Volatile
        var clean: Boolean? = null

        /**
         * Holds the width of the latest prior received, overwriting earlier ones.
         */
        @Volatile
        var priorWidthNs: Long? = null

        val observations = ClockLabObservations()
        val deviceOpened = AtomicInteger()
        val deviceClosed = AtomicInteger()
        val priorHeard = AtomicInteger()
        val lostHeard = AtomicInteger()
        val probesSubmitted = AtomicInteger()
        val probeFrames = AtomicInteger()
        val probeValues: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
        val verdicts = ConcurrentHashMap<String, AtomicInteger>()
        val delivered = AtomicInteger()
        val inits = AtomicInteger()
        val clockLines = CopyOnWriteArrayList<String>()
        val opened = CountDownLatch(1)
        val closed = CountDownLatch(1)
        val failure = AtomicReference<String>(null)
    }

    /** Holds the encoder in the ledger until the real release completes, and feeds encoder
     * output into the current leg's observations. */
    private inner class Tap(private val real: HardwareVideoEncoder) : VideoEncoderSession by real {
        /**
         * Acquired at construction, so each encoder stays held in the ledger until the real
         * release reports completion.
         */
        init {
            ledger.acquire(ENCODER)
        }

        /**
         * Only onSample is overridden; the other callbacks go straight to the platform's listener.
         * The observation is recorded before the sample is forwarded.
         */
        override fun start(listener: EncoderOutputListener) {
            real.start(
                object : EncoderOutputListener by listener {
                    override fun onSample(ptsUs: Long, sync: Boolean, bytes: ByteArray, outputElapsedNs: Long) {
                        current?.observations?.sample(ptsUs, outputElapsedNs, sync, bytes.size)
                        listener.onSample(ptsUs, sync, bytes, outputElapsedNs)
                    }
                },
            )
        }

        /**
         * ENCODER is released inside the completion callback. If the real release never calls
         * back, the encoder stays held in the ledger.
         */
        override fun release(releaseInputSurface: Boolean, onReleased: () -> Unit) {
            real.release(releaseInputSurface) {
                ledger.release(ENCODER)
                onReleased()
            }
        }
    }

    // Tee: real bind/attach/detach; probes and the frame-timing listener callbacks also feed the
    // leg. monotonicTimestamps and upright keep the interface defaults.
    private inner class Tee(private val real: CameraXCaptureHost) : EncoderSurfaceHost {
        /**
         * Timestamp source and timing facts are passed through unchanged from the real host.
         */
        override val timestampSource: Int
            get() = real.timestampSource

        override val timingFacts: CameraTimingFacts
            get() = real.timingFacts

        override fun attachEncoderSurface(surface: Surface, width: Int, height: Int, listener: EncoderSurfaceListener) {
            real.attachEncoderSurface(surface, width, height, listener)
        }

        override fun detachEncoderSurface(urgent: Boolean, onDetached: (DetachOutcome) -> Unit) {
            real.detachEncoderSurface(urgent, onDetached)
        }

        override fun retireSurface(surface: Surface) {
            real.retireSurface(surface)
        }

        /**
         * Counted before forwarding, so a probe that throws in the real host is still counted.
         */
        override fun submitProbe(value: Int) {
            current?.probesSubmitted?.incrementAndGet()
            real.submitProbe(value)
        }

        /**
         * A null listener is passed through as null; a non-null one is wrapped so each callback
         * updates the leg before forwarding.
         */
        override fun setFrameTimingListener(listener: FrameTimingListener?) {
            real.setFrameTimingListener(
                listener?.let {
                    object : FrameTimingListener {
                        override fun onDeviceOpened(prior: ServiceOffsetPrior) {
                            current?.apply {
                                priorHeard.incrementAndGet()
                                priorWidthNs = prior.widthNs
                            }
                            it.onDeviceOpened(prior)
                        }

                        override fun onDeviceLost() {
                            current?.lostHeard?.incrementAndGet()
                            it.onDeviceLost()
                        }

                        override fun onFrameStarted(frameNumber: Long, exposureStartNs: Long, probeValue: Int?) {
                            // Captured on entry, before any bookkeeping, so it stays as close as
                            // possible to the callback's delivery time.
                            val handlerElapsed = SystemClock.elapsedRealtimeNanos()
                            current?.let { live ->
                                live.observations.started(frameNumber, exposureStartNs, handlerElapsed, null)
                                probeValue?.let {
                                    live.probeFrames.incrementAndGet()
                                    live.probeValues.add(it)
                                }
                            }
                            it.onFrameStarted(frameNumber, exposureStartNs, probeValue)
                        }
                    }
                },
            )
        }
    }

    companion object {
        /**
         * Ledger keys; BINDING and CAMERAX_DEVICE are acquired and released from different code
         * paths.
         */
        const val BINDING = "camerax_binding"
        const val CAMERAX_DEVICE = "camerax_camera_device"
        const val ENCODER = "encoder"

        /** Ledger key for the control and callback executors. */
        const val PLATFORM_THREADS = "platform_threads"

        /**
         * BIND_MS limits each main-thread bind or unbind; CLOSE_MS limits each idle, device, latch
         * and executor wait; OPEN_MS limits the wait for the stream to open.
         */
        private const val BIND_MS = 8000L
        private const val CLOSE_MS = 10000L
        private const val OPEN_MS = 10000L
    }
}
