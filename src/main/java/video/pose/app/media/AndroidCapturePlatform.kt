/*
 * Runs one camera recording at a time through an encoder surface host and reports its lifecycle,
 * init segments and samples to the request's sink. `open` claims the single slot under `lock`,
 * then `doOpen` and `openEncoders` run on the control executor: they prepare the source, create
 * and start the encoders, start timing, and attach the surface. `onReady` moves the session to
 * RUNNING. After that, encoder output flows through `onOutput`, `emit` and
 * `emitVideo`/`emitAudio`, either straight to the sink or through a sensor-clock rendezvous. A
 * normal close runs `beginClose`, `detachThen`, end of stream, `maybeFinishClose`, `release` and
 * `finish`; a failure runs `teardown`, an urgent detach, `release` and `finish`. Every phase check
 * makes late callbacks from encoders, host or timers harmless.
 */
package video.pose.app.media

import android.util.Log

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.ranges.coerceAtLeast

import video.pose.core.interval.FailureToken
import video.pose.core.media.CaptureOpenRequest
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSink
import video.pose.core.media.EncodedSample
import video.pose.core.media.FrameAssociator
import video.pose.core.media.MediaDiagnostics
import video.pose.core.media.OpenedCapture
import video.pose.core.media.ProbeLedger
import video.pose.core.media.ProbeTag
import video.pose.core.media.ProbeTagSource
import video.pose.core.media.SampleRendezvous
import video.pose.core.media.SampleTiming
import video.pose.core.media.SensorClockPolicy
import video.pose.core.media.ServiceOffsetPrior
import video.pose.core.media.StreamPlan
import video.pose.core.media.TimingUntrustedReason
import video.pose.core.media.TrackKind

/**
 * [CapturePlatform] that records through an [EncoderSurfaceHost] with one active session at a
 * time. Lifecycle work runs serially on the control executor; sink events run on the callback
 * executor and carry the request token. [CaptureSink.onOpened] is delivered only once the
 * encoder surface reports ready at the configured size. When a close is bounded or retried, a
 * session whose hardware has not settled stays quarantined and keeps the platform busy;
 * [hardwareReleased] is called once it settles.
 */
class AndroidCapturePlatform internal constructor(
    private val host: EncoderSurfaceHost,
    private val videoFactory: VideoEncoderFactory,
    private val audioFactory: AudioEncoderFactory?,
    private val initBuilder: InitBuilder,
    private val diagnostics: MediaDiagnostics = MediaDiagnostics.NONE,
    private val clocks: CaptureClocks = CaptureClocks.SYSTEM,
    private val timeouts: Timeouts = Timeouts(),
    control: ScheduledExecutorService? = null,
    callbacks: Executor? = null,
    private val sensorClockLog: (String) -> Unit = { Log.i("posevideo", it) },
    private val sensorClockPolicy: SensorClockPolicy = SensorClockPolicy.DEFAULT,
    private val avSyncLog: (String) -> Unit = { Log.i("posevideo", it) },
    private val hardwareReleased: () -> Unit = {},
    private val prepareSource: ((StreamPlan, (String?) -> Unit) -> AutoCloseable)? = null,
) : CapturePlatform {

    // Phases only move forward. TEARDOWN can follow STARTING, RUNNING or CLOSING. RELEASING
    // follows CLOSING or TEARDOWN, or any phase when the close deadline fires. Handlers compare
    // against these values, so a step that arrives in a later phase does nothing.
    private enum class Phase { STARTING, RUNNING, CLOSING, TEARDOWN, RELEASING, DONE }

    /** Deadlines of one capture. */
    data class Timeouts(
        val readyMs: Long = 5_000L,
        val detachGuardMs: Long = 2_000L,
        val eosMs: Long = 3_000L,
        val releaseMs: Long = 3_000L,
        /** Samples held while the surface is pending; more fail the capture. */
        val maxPreOpenSamples: Int = 240,
        /** Period of the frame-timing probe. */
        val probeMs: Long = 250L,
        /**
         * End-to-end bound on one close; null disables it. When set, an unsettled close is
         * abandoned: the session is failed, its encoders aborted, its surface forgotten and
         * the resources quarantined.
         */
        val totalCloseMs: Long? = null,
    )

    // Holds the arguments of one encoder `onSample` callback, so the output can cross to the
    // control executor or wait in `preOpen` until the surface is ready.
    private class PendingOutput(
        val kind: TrackKind,
        val ptsUs: Long,
        val sync: Boolean,
        val bytes: ByteArray,
        val outputNs: Long,
    )

    // Per-open state. Fields are read and written on the control executor, except
    // `abortRequested`, `aborted` and `video`, which `abort`, `requestSyncFrame`,
    // `setVideoBitrate` and the encoder's sample callback touch from other threads.
    private inner class Session(val request: CaptureOpenRequest) {
        val token: Long get() = request.token
        val streamTag = "capture:${request.token}"
        /**
         * The plan-specific builder is used only for the video init segment; `emitAudio` builds
         * the audio init from the platform-wide `initBuilder`.
         */
        val init = (initBuilder as? CatalogCheckedInit)?.forPlan(request.plan) ?: initBuilder

        /** Set once by [abort] from the caller's thread. */
        val abortRequested = AtomicBoolean(false)

        /**
         * Set by `abort` and by the close deadline. Read on encoder threads to stop queuing
         * output, and by `deliver` on the sink thread to suppress events.
         */
        @Volatile var aborted = false
        var phase = Phase.STARTING
        @Volatile var video: VideoEncoderSession? = null
        var audio: AudioEncoderSession? = null
        /**
         * Outputs that arrive while STARTING, capped at `maxPreOpenSamples`. It is emptied by
         * `onReady` (which emits them), `beginClose` and `teardown`.
         */
        val preOpen = ArrayList<PendingOutput>()
        /**
         * Until `videoInitSent` is true, non-sync video samples are dropped. The flag also decides
         * whether a fallback plan may be offered and whether end-of-capture log lines are written.
         */
        var videoInitSent = false
        var audioInitSent = false
        var videoEnded = false
        var audioEnded = false
        var videoFormat: CodecOutputFormat? = null
        var audioFormat: CodecOutputFormat? = null
        var width = 0
        var height = 0
        var rotation = 0
        /**
         * Becomes true only after the video encoder started. It decides whether `detachThen`
         * really detaches, whether release retires the input surface, and whether physical detach
         * must be awaited before the quarantine is lifted.
         */
        var attachRequested = false
        /**
         * `detached` records that the detach step completed or its guard fired. `physicalDetached`
         * is set only by the host's detach callback, and only when the close is bounded or
         * retrying, or when the close deadline fires.
         */
        var detached = false
        var physicalDetached = false
        /**
         * Any failure, release timeout or close deadline sets this; `finish` reports `clean` as
         * its negation.
         */
        var failed = false
        var preparation: AutoCloseable? = null
        /**
         * One slot reused in turn for the preparation, ready, end-of-stream and release deadlines.
         * Each scheduled task re-checks the phase, so a stale task that still runs does nothing.
         */
        var timer: ScheduledFuture<*>? = null
        /**
         * Number of encoder release callbacks still pending. It stays above zero while a stalled
         * release keeps the session quarantined.
         */
        var releasesLeft = 0
        var droppedBeforeSync = 0
        /**
         * The service offset prior from the latest device open that arrived before association
         * began. It seeds the `FrameAssociator` when that is first built.
         */
        var prior: ServiceOffsetPrior? = null
        var timingListener: FrameTimingListener? = null
        var probeTimer: ScheduledFuture<*>? = null
        var associator: FrameAssociator? = null
        /**
         * Why timing is untrusted for the plain-association path; null means trusted. It is
         * decided when the associator is first built.
         */
        var admission: TimingUntrustedReason? = null
        val probes = ProbeLedger(100)
        /**
         * Set by `teardown` when a fallback plan was offered. It makes a screen-capture host
         * detach through `detachForRetry`, and it makes physical detach and releases count toward
         * quarantine.
         */
        var retrying = false
        var normalizer: SensorTimestampNormalizer? = null
        /**
         * Becomes true once any video sample with `SampleTiming.Bounded` was delivered. On the
         * non-sensor path this makes `evidenceClosed` false at finish.
         */
        var boundedDelivered = false

        /** Present when the host is a [SensorClockHost] without monotonic timestamps. */
        var sensorClock: SensorClock? = null

        /**
         * Created lazily by `avSync` on first use.
         */
        var avSync: AvSyncDiagnostic? = null

        /** Armed by [armCloseDeadline]; cancelled in [finish]. */
        var closeDeadline: ScheduledFuture<*>? = null
    }

    /**
     * One recording whose timestamps are admitted at the sensor clock and whose samples are
     * released together through a [SampleRendezvous]. Owned by its [Session]; its state is
     * changed on the control thread.
     */
    private inner class SensorClock(
        val s: Session,
        val host: SensorClockHost,
    ) : CaptureEvidenceListener {
        /**
         * Fixed at construction from the platform's policy, so one recording keeps one policy.
         */
        val policy = sensorClockPolicy
        /**
         * Decided once, by the first configured session, or forced to SERVICE_OFFSET_UNENCLOSED
         * when the rendezvous is created before any session was configured.
         */
        var admission: TimingUntrustedReason? = null
        /**
         * Created lazily by `ensure`. Until then every event callback below is a no-op, and audio
         * bypasses the rendezvous.
         */
        var rendezvous: SampleRendezvous<Held>? = null
        var deadline: ScheduledFuture<*>? = null
        /**
         * Due time of the scheduled rendezvous deadline. `settled` compares the next due time
         * against it, so the timer is rescheduled only when that time changes.
         */
        var deadlineNs: Long? = null
        var probeTimer: ScheduledFuture<*>? = null
        var session: SensorClockSession? = null
        @Volatile var tags: ProbeTagSource? = null
        /**
         * Snapshot of the tag count taken in `stop`, because the live source may already be
         * withdrawn when the end lines are written.
         */
        var tagsIssued = 0L
        // Container-session generation to its evidence generation.
        val generations = HashMap<Long, Long>()
        /**
         * Count of configured sessions, reported in the end lines.
         */
        var sessions = 0

        /**
         * A fresh tag source per configured session keeps the generations distinct. The returned
         * lambda withdraws this source: it stops being the one tags come from.
         */
        override fun onSessionConfigured(session: SensorClockSession): () -> Any {
            // Runs on the host's thread. The new source becomes current at once, while bookkeeping
            // hops to the control executor. Generations come from a process-wide counter, so two
            // sources never share one. The returned lambda clears `tags` only if this source is
            // still current, so withdrawing an older source leaves a newer one in place.
            val source = ProbeTagSource(GENERATIONS.incrementAndGet(), clocks::elapsedRealtimeNanos)
            tags = source
            control.execute { configured(session, source) }
            return { if (tags === source) tags = null }
        }

        /**
         * The observed time is taken on the calling thread before the hop, so the rendezvous
         * receives both when the host reported the frame and when it was processed. A tag that is
         * not a `ProbeTag` is passed as null.
         */
        override fun onFrameStarted(tag: Any?, frameNumber: Long, timestampNs: Long) {
            val observed = clocks.elapsedRealtimeNanos()
            control.execute {
                rendezvous?.onFrame(
                    tag as? ProbeTag, frameNumber, timestampNs, observed,
                    clocks.elapsedRealtimeNanos(),
                )
                // After each frame event the deadline is recomputed, and a close that was waiting
                // on the rendezvous may complete.
                settled()
            }
        }

        override fun onReadoutStarted(frameNumber: Long, timestampNs: Long) {
            control.execute { rendezvous?.onReadout(frameNumber, timestampNs) }
        }

        override fun onFrameCompleted(frameNumber: Long, sensorTimestampNs: Long?) {
            val observed = clocks.elapsedRealtimeNanos()
            control.execute {
                rendezvous?.onFrameCompleted(
                    frameNumber, sensorTimestampNs, observed, clocks.elapsedRealtimeNanos(),
                )
                settled()
            }
        }

        /**
         * Drop reports carry the session and device generations plus an optional note in one text
         * field. They do not reschedule the deadline.
         */
        override fun onFrameDropReport(drop: FrameDrop) {
            val observed = clocks.elapsedRealtimeNanos()
            control.execute {
                rendezvous?.onDropReport(
                    drop.kind.wire, drop.frameNumber, drop.encoderOutput,
                    "session=${drop.sessionGeneration} device=${drop.deviceGeneration}" +
                        (drop.note?.let { " $it" } ?: ""),
                    observed,
                )
            }
        }

        override fun onFrameDropped(frameNumber: Long) {
            control.execute {
                rendezvous?.onFrameDropped(frameNumber, clocks.elapsedRealtimeNanos())
                settled()
            }
        }

        /**
         * The host reports container-session generations; `generations` maps them to the evidence
         * generation given to the rendezvous. For example, container session 7 configured with
         * source generation 12 calls `onFramesEnded(12)`. An unknown generation is only logged.
         */
        override fun onFramesEnded(sessionGeneration: Long) {
            control.execute {
                val generation = generations[sessionGeneration]
                diag(
                    s, "sensor_clock_frames_ended", mapOf(
                        "sessionGeneration" to sessionGeneration,
                        "known" to (generation != null),
                    ),
                )
                if (generation != null) {
                    rendezvous?.onFramesEnded(generation, clocks.elapsedRealtimeNanos())
                }
                settled()
            }
        }

        override fun onSessionLost(reason: String) {
            control.execute {
                diag(s, "sensor_clock_session_lost", mapOf("reason" to reason))
                rendezvous?.onLost(clocks.elapsedRealtimeNanos())
                settled()
            }
        }

        /**
         * Runs on the control executor for each configured session. Only the first one, while no
         * rendezvous exists, stores `session` and decides admission. Every one starts a new
         * generation in the rendezvous.
         */
        private fun configured(session: SensorClockSession, source: ProbeTagSource) {
            sessions += 1
            generations[session.sessionGeneration] = source.generation
            diag(
                s,
                "sensor_clock_session",
                mapOf(
                    "deviceGeneration" to session.deviceGeneration,
                    "sessionGeneration" to session.sessionGeneration,
                    "generation" to source.generation,
                    "timestampBase" to session.timestampBase,
                    "readoutTimestampsDisabled" to session.readoutTimestampsDisabled,
                    "api" to session.api,
                ),
            )
            if (rendezvous == null) {
                this.session = session
                // The first failing check names the reason. For example, a realtime source with
                // per-frame control and timestamp base 1, but `sensorBase` false, yields
                // EVIDENCE_CONTRADICTORY.
                admission = when {
                    // 1: realtime timestamp source
                    host.timestampSource != 1 -> TimingUntrustedReason.SOURCE_NOT_REALTIME
                    !host.perFrameControl -> TimingUntrustedReason.NOT_PER_FRAME_CONTROL
                    session.timestampBase != 1 -> TimingUntrustedReason.SERVICE_OFFSET_UNENCLOSED
                    !session.sensorBase -> TimingUntrustedReason.EVIDENCE_CONTRADICTORY
                    !policy.isCanonical -> TimingUntrustedReason.POLICY_UNSUPPORTED
                    else -> null
                }
                // An interim status is published with the fourth argument false. `finish`
                // republishes it for the same token with true.
                timingStatus = CaptureTimingStatus(s.token, admission, null, false, policy)
            }
            ensure().begin(source.generation, source.originNs)
        }

        /**
         * If video arrives before any session is configured, nothing encloses the service offset,
         * so admission is forced before the rendezvous captures it. The video release callback
         * attaches the rendezvous' timing. Released audio is always marked sync. Retraction goes
         * through `deliverFact`, so an aborted session still hears it.
         */
        fun ensure(): SampleRendezvous<Held> = rendezvous ?: run {
            if (session == null) {
                admission = TimingUntrustedReason.SERVICE_OFFSET_UNENCLOSED
            }
            SampleRendezvous(
                policy,
                admission,
                { video: Held, timing: SampleTiming ->
                    val p = video.output
                    val sample = EncodedSample(video.recordedUs, p.sync, p.bytes, p.outputNs, timing)
                    deliver(s) { it.onSample(s.token, TrackKind.VIDEO, sample) }
                },
                { audio: Held ->
                    val p = audio.output
                    val sample = EncodedSample(audio.recordedUs, true, p.bytes, p.outputNs)
                    deliver(s) { it.onSample(s.token, TrackKind.AUDIO, sample) }
                },
                {
                    diag(s, "sensor_clock_assurance_retracted", emptyMap())
                    deliverFact(s) { it.onTimingRetracted(s.token) }
                },
            ).also { rendezvous = it }
        }

        /** True when the configured session records in sensor base at a realtime source. */
        val recordsSensorTime: Boolean
            get() = session != null &&
                session?.sensorBase == true &&
                host.timestampSource == 1

        /**
         * True when there is no rendezvous, or when its summary does not report false: a null
         * summary makes `null != false`, which is true.
         */
        val closureConfirmed: Boolean
            get() = rendezvous?.summary()?.closureConfirmed != false

        /** Probes refresh only while running and after a session was configured. */
        fun start() {
            // The listener is registered first; a host that throws simply leaves the evidence
            // callbacks unregistered.
            try {
                host.setCaptureEvidenceListener(this)
            } catch (_: Throwable) {
            }
            // Unlike the non-sensor probe timer, the first refresh waits one full period. Ticks
            // outside RUNNING, or with no current tag source, skip the refresh; host errors are
            // ignored.
            probeTimer = control.scheduleAtFixedRate(
                {
                    if (s.phase != Phase.RUNNING || tags == null) return@scheduleAtFixedRate
                    try {
                        host.refreshProbe()
                    } catch (_: Throwable) {
                    }
                },
                policy.probePeriodMs, policy.probePeriodMs, TimeUnit.MILLISECONDS,
            )
        }

        /**
         * Called after every rendezvous input. The replacement timer clears `deadlineNs` before
         * ticking, so its own `settled()` call schedules the next due time. An overdue time runs
         * at once: due 1_000_500_000 ns at now 1_000_000_000 ns waits 500_000 ns, and a past due
         * waits 0.
         */
        fun settled() {
            val due = rendezvous?.nextDeadlineNs()
            if (due != deadlineNs) {
                deadline?.cancel(false)
                deadlineNs = due
                deadline = if (due == null) null else control.schedule(
                    {
                        deadlineNs = null
                        rendezvous?.onTick(clocks.elapsedRealtimeNanos())
                        settled()
                    },
                    (due - clocks.elapsedRealtimeNanos()).coerceAtLeast(0L),
                    TimeUnit.NANOSECONDS,
                )
            }
            // Because every rendezvous change ends here, a close held back by waiting samples
            // completes as soon as the rendezvous drains.
            maybeFinishClose(s)
        }

        /** Called once the video encoder ended. */
        fun finish() {
            // The end of video lets the rendezvous decide the samples it still holds. `settled`
            // then reschedules and may finish the close.
            rendezvous?.finish(clocks.elapsedRealtimeNanos())
            settled()
        }

        val idle: Boolean
            get() = rendezvous?.isIdle != false

        /**
         * With `deliverWaiting`, held samples are released before the rendezvous is cancelled;
         * without it, they are dropped.
         */
        fun end(deliverWaiting: Boolean) {
            if (deliverWaiting) rendezvous?.flush()
            rendezvous?.cancel()
        }

        /**
         * Timers are cancelled before the rendezvous closes, so no tick reaches a closed
         * rendezvous. `tagsIssued` is read before the listener is cleared.
         */
        fun stop() {
            probeTimer?.cancel(false)
            deadline?.cancel(false)
            tagsIssued = tags?.issued ?: 0L
            rendezvous?.close()
            try {
                host.setCaptureEvidenceListener(null)
            } catch (_: Throwable) {
            }
        }
    }

    // Separate single-thread executors for lifecycle work and sink delivery by default.
    private val control = control ?: Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "pose-capture-control")
    }
    // With the default executors, control work runs on one thread, which is why `Session` fields
    // need no lock. Sink events run on a separate thread in submission order.
    private val callbacks: Executor = callbacks ?: Executors.newSingleThreadExecutor { r ->
        Thread(r, "pose-capture-sink")
    }
    // Guards only `active` and `quarantined`. Session state is confined to the control executor
    // instead.
    private val lock = Any()
    /**
     * The one occupied recording slot. A finished session whose hardware has not settled stays
     * [quarantined] and keeps the platform busy.
     */
    private var active: Session? = null
    // Set by `finish` when a bounded or retried close ends before the hardware settled, and
    // cleared by `hardwareSettled`. While set, `open` reports busy and `isIdle` is false.
    private var quarantined: Session? = null

    /**
     * The newest timing evidence. Published on the control thread before the terminal
     * callback is delivered, so a reader on close sees the status of the token it just closed.
     */
    @Volatile
    var timingStatus: CaptureTimingStatus? = null
        private set

    // Creates the diagnostic on first use, records the video clock label when given, and passes
    // the lambda the current time and an audio clock snapshot. A snapshot that throws becomes
    // null. A returned line is logged, and any failure here is swallowed.
    private fun avSync(
        s: Session,
        clockOfVideo: String? = null,
        due: (AvSyncDiagnostic, Long, AudioClockSnapshot?) -> String?,
    ) {
        // Diagnostics never abort capture.
        runCatching {
            val diagnostic = s.avSync ?: AvSyncDiagnostic(s.token, s.audio != null)
                .also { s.avSync = it }
            clockOfVideo?.let { diagnostic.videoClock = it }
            due(diagnostic, clocks.elapsedRealtimeNanos(), runCatching { s.audio?.clockSnapshot() }.getOrNull())
                ?.let { avSyncLog(it) }
        }
    }

    // Built on first use, by a frame callback or by the first video sample. Admission checks the
    // source first: a realtime source (1) without per-frame control yields NOT_PER_FRAME_CONTROL.
    // The interim status is published before the associator exists.
    private fun associator(s: Session): FrameAssociator = s.associator ?: run {
        val timingFacts = host.timingFacts
        s.admission = when {
            // 1: realtime timestamp source
            host.timestampSource != 1 -> TimingUntrustedReason.SOURCE_NOT_REALTIME
            !timingFacts.perFrameControl -> TimingUntrustedReason.NOT_PER_FRAME_CONTROL
            else -> null
        }
        timingStatus = CaptureTimingStatus(s.token, s.admission, null, false)
        FrameAssociator(s.prior, s.admission, timingFacts.minFrameNs)
            .also { s.associator = it }
    }

    /**
     * Starts the timing machinery of one recording: plain association, a sensor clock, or
     * frame-timing probes.
     */
    private fun startTiming(s: Session) {
        // Monotonic host timestamps need no listener, probe or sensor-clock machinery.
        if (host.monotonicTimestamps) {
            // Only the associator is built here; its admission still depends on the timestamp
            // source and per-frame control.
            associator(s)
            return
        }
        (host as? SensorClockHost)?.let { clock ->
            SensorClock(s, clock).also {
                it.start()
                s.sensorClock = it
            }
            return
        }
        // Host callbacks hop to the control executor, so the prior and associator are touched from
        // one thread.
        val listener = object : FrameTimingListener {
            override fun onDeviceOpened(prior: ServiceOffsetPrior) {
                control.execute {
                    // An unchanged prior is ignored; a changed one is a discontinuity once
                    // frames are being associated.
                    if (s.prior == prior) return@execute
                    // Before association begins, a new prior only replaces the stored one. After
                    // it begins, the prior stays as built and the associator records a
                    // discontinuity instead. Either way the probe ledger restarts.
                    if (s.associator != null) associator(s).onDiscontinuity() else s.prior = prior
                    s.probes.reset()
                }
            }

            override fun onDeviceLost() {
                control.execute {
                    // Losing the device discards a prior that was never used, or marks a
                    // discontinuity once frames are associated.
                    if (s.associator != null) associator(s).onDiscontinuity() else s.prior = null
                    s.probes.reset()
                }
            }

            override fun onFrameStarted(frameNumber: Long, exposureStartNs: Long, probeValue: Int?) {
                control.execute {
                    // Each frame start builds the associator if needed. The ledger matches the
                    // frame's probe value to a probe it issued.
                    associator(s).onFrame(frameNumber, exposureStartNs, s.probes.observe(probeValue))
                }
            }
        }
        s.timingListener = listener
        try {
            host.setFrameTimingListener(listener)
        } catch (_: Throwable) {
        }
        // Starts at once and runs while STARTING or RUNNING. The ledger decides whether a probe is
        // due (null means none); submit errors are ignored.
        s.probeTimer = control.scheduleAtFixedRate(
            {
                if (s.phase != Phase.STARTING && s.phase != Phase.RUNNING) return@scheduleAtFixedRate
                val value = s.probes.issue(clocks.elapsedRealtimeNanos())
                if (value != null) {
                    try {
                        host.submitProbe(value)
                    } catch (_: Throwable) {
                    }
                }
            },
            0L, timeouts.probeMs, TimeUnit.MILLISECONDS,
        )
    }

    // Stops the sensor clock or the probe timer and listener, whichever this recording started.
    // Clearing the listener is skipped when none was set.
    private fun stopTiming(s: Session) {
        s.sensorClock?.stop()
        s.probeTimer?.cancel(false)
        s.probeTimer = null
        if (s.timingListener != null) {
            s.timingListener = null
            try {
                host.setFrameTimingListener(null)
            } catch (_: Throwable) {
            }
        }
    }

    // The session is created outside the lock. The slot is claimed only when neither an active nor
    // a quarantined session holds it. A busy open never reaches the control executor: the sink
    // gets onFailed and then onClosed(false) directly, e.g. "capture_busy:token 5 is still active"
    // while token 5 runs.
    override fun open(r: CaptureOpenRequest) {
        val s = Session(r)
        val busy = synchronized(lock) {
            val blocker = active ?: quarantined
            if (blocker != null) blocker.token else {
                active = s
                null
            }
        }
        if (busy != null) {
            diag(s, "capture_busy", mapOf("activeToken" to busy))
            val occupiedBy = busy
            callbacks.execute {
                runCatching { r.sink.onFailed(r.token, "capture_busy:token $occupiedBy is still active") }
                runCatching { r.sink.onClosed(r.token, false) }
            }
            return
        }
        control.execute { doOpen(s) }
    }

    // Unknown or stale tokens are ignored, and so is a quarantined session, since `current`
    // matches only `active`.
    override fun close(token: Long) {
        val s = current(token) ?: return
        control.execute { beginClose(s) }
    }

    // The compare-and-set lets only the first abort act. The detach and encoder abort run
    // immediately on the caller's thread, the detach result is ignored, and teardown follows on
    // the control executor without reporting a failure.
    override fun abort(token: Long) {
        val s = current(token) ?: return
        if (!s.abortRequested.compareAndSet(false, true)) return
        s.aborted = true
        host.detachEncoderSurface(true) { }
        s.video?.abort()
        control.execute { teardown(s, "aborted", reportFailure = false) }
    }

    // Ignored after abort or before the video encoder exists.
    override fun requestSyncFrame(token: Long) {
        val s = current(token) ?: return
        if (!s.aborted) s.video?.requestSyncFrame()
    }

    // Returns false when the token is not active, the session was aborted, or no video encoder
    // exists yet; otherwise it returns the encoder's answer.
    override fun setVideoBitrate(token: Long, bps: Int): Boolean {
        val s = current(token) ?: return false
        if (s.aborted) return false
        return s.video?.setBitrate(bps) ?: false
    }

    override fun isIdle(): Boolean = synchronized(lock) { active == null && quarantined == null }

    private fun current(token: Long): Session? =
        synchronized(lock) { active?.takeIf { it.token == token } }

    // The phase and abort checks drop an open whose session was closed or aborted while the task
    // was queued. Without a preparer, the encoders open at once.
    private fun doOpen(s: Session) {
        if (s.phase != Phase.STARTING || s.aborted) return
        val prepare = prepareSource
        if (prepare == null) {
            openEncoders(s)
            return
        }
        // The source is prepared asynchronously; close and abort still route while it is
        // pending, and the encoders open once it reports success.
        deliver(s) { it.onSourcePreparing(s.token, timeouts.readyMs) }
        // Preparation shares the ready deadline. If it has not reported by `readyMs`, the capture
        // fails with "camera_failed:preparation_timeout".
        s.timer = control.schedule(
            {
                if (s.phase != Phase.STARTING) return@schedule
                teardown(s, "camera_failed:preparation_timeout", reportFailure = true)
            },
            timeouts.readyMs, TimeUnit.MILLISECONDS,
        )
        try {
            // The returned handle is kept so `beginClose` and `teardown` can close a pending
            // preparation. A report that arrives after close, teardown or abort is ignored.
            s.preparation = prepare(s.request.plan) { failure ->
                control.execute body@{
                    if (s.phase != Phase.STARTING || s.aborted) return@body
                    s.preparation = null
                    s.timer?.cancel(false)
                    s.timer = null
                    if (failure == null) openEncoders(s)
                    else teardown(s, "camera_failed:$failure", reportFailure = true)
                }
            }
        } catch (t: Exception) {
            // Only an `Exception` thrown synchronously by the preparer is caught here; its
            // message, or else its class name, follows "camera_failed:".
            teardown(s, "camera_failed:${t.message ?: t.javaClass.simpleName}", reportFailure = true)
        }
    }

    private fun openEncoders(s: Session) {
        if (s.phase != Phase.STARTING || s.aborted) return
        // A host that is not upright gets landscape encoder dimensions.
        val spec = s.request.plan.spec
        // For example, a 720x1280 spec on a host that is not upright gives a 1280x720 encoder; an
        // upright host keeps 720x1280.
        s.width = if (host.upright) spec.width else maxOf(spec.width, spec.height)
        s.height = if (host.upright) spec.height else minOf(spec.width, spec.height)
        diag(
            s, "capture_open", mapOf(
                "encoder" to s.request.plan.encoderName,
                "width" to s.width,
                "height" to s.height,
                "fps" to spec.fps,
                "audioRequested" to s.request.audio,
            ),
        )
        // If creation fails, no encoder exists, so teardown has nothing to abort.
        val video = try {
            videoFactory.create(s.request.plan, s.width, s.height)
        } catch (t: Throwable) {
            teardown(s, "video_encoder_failed:${t.message ?: t.javaClass.simpleName}", reportFailure = true)
            return
        }
        s.video = video
        // An abort may have arrived during the create call.
        if (s.aborted) {
            video.abort()
            teardown(s, "aborted", reportFailure = false)
            return
        }
        // An audio preparation failure degrades to video-only.
        if (s.request.audio && audioFactory != null) {
            val prepared = runCatching {
                audioFactory?.prepare { reason -> diag(s, "audio_unavailable", mapOf("reason" to reason)) }
            }
            s.audio = prepared.getOrElse { t ->
                diag(s, "audio_unavailable", mapOf("reason" to t.message))
                null
            }
        }
        try {
            video.start(trackListener(s, TrackKind.VIDEO))
        } catch (t: Throwable) {
            teardown(s, "video_encoder_start_failed:${t.message ?: t.javaClass.simpleName}", reportFailure = true)
            return
        }
        // Here `s.video` was already set, so `abort` has aborted the encoder itself; only teardown
        // remains.
        if (s.aborted) {
            teardown(s, "aborted", reportFailure = false)
            return
        }
        // From here the surface must be detached before release.
        s.attachRequested = true
        // Timing starts before the surface is attached, and the non-sensor probe timer already
        // runs while STARTING.
        startTiming(s)
        // Both surface callbacks hop to the control executor. A surface error fails the capture as
        // "camera_failed:<reason>".
        host.attachEncoderSurface(video.inputSurface, s.width, s.height, object : EncoderSurfaceListener {
            override fun onEncoderSurfaceReady(width: Int, height: Int, rotationDegrees: Int) {
                control.execute { onReady(s, width, height, rotationDegrees) }
            }

            override fun onEncoderSurfaceError(reason: String) {
                control.execute { teardown(s, "camera_failed:$reason", reportFailure = true) }
            }
        })
        // For example, with the default 5_000 ms the failure reads "camera_surface_timeout:not
        // ready within 5000 ms". A ready report after this finds the phase changed and is ignored.
        s.timer = control.schedule(
            {
                if (s.phase != Phase.STARTING) return@schedule
                teardown(
                    s,
                    "camera_surface_timeout:not ready within ${timeouts.readyMs} ms",
                    reportFailure = true,
                )
            },
            timeouts.readyMs, TimeUnit.MILLISECONDS,
        )
    }

    // Readiness counts only while STARTING. For example, a 1920x1080 surface against a 1280x720
    // encoder fails with "camera_size_mismatch:1920x1080 != encoder 1280x720".
    private fun onReady(s: Session, width: Int, height: Int, rotationDegrees: Int) {
        if (s.phase != Phase.STARTING) return
        // A surface of another size than the configured encoder fails the capture.
        if (width != s.width || height != s.height) {
            teardown(s, "camera_size_mismatch:${width}x$height != encoder ${s.width}x${s.height}", reportFailure = true)
            return
        }
        s.timer?.cancel(false)
        s.timer = null
        s.rotation = rotationDegrees
        // RUNNING is set before anything is delivered, so outputs processed from now on are
        // emitted directly rather than buffered.
        s.phase = Phase.RUNNING
        val audio = s.audio
        // Version 0 tells the sink that no sensor clock applies.
        val sensorClockVersion =
            if (host is SensorClockHost) sensorClockPolicy.version else 0
        // onOpened is queued before audio starts and before the buffered samples, so on the sink
        // executor it precedes their init and sample events.
        deliver(s) {
            it.onOpened(
                s.token,
                OpenedCapture(
                    s.width,
                    s.height,
                    rotationDegrees,
                    s.video?.name ?: s.request.plan.encoderName,
                    audio != null,
                    sensorClockVersion,
                ),
            )
        }
        diag(
            s, "capture_opened", mapOf(
                "rotation" to rotationDegrees,
                "audioActive" to (audio != null),
                "timestampSource" to host.timestampSource,
            ),
        )
        // If audio fails to start, the capture fails even though onOpened is already queued.
        if (audio != null) {
            try {
                audio.start(trackListener(s, TrackKind.AUDIO))
            } catch (t: Throwable) {
                teardown(s, "audio_start_failed:${t.message ?: t.javaClass.simpleName}", reportFailure = true)
                return
            }
        }
        // Samples buffered while the surface was pending are emitted in order.
        val pending = ArrayList(s.preOpen)
        s.preOpen.clear()
        for (p in pending) {
            if (s.phase != Phase.RUNNING) break
            emit(s, p)
        }
    }

    // The callbacks run on the encoder's threads and hop to the control executor. Only `onSample`
    // checks `aborted` first, so an aborted encoder queues no further output.
    private fun trackListener(s: Session, kind: TrackKind): EncoderOutputListener =
        object : EncoderOutputListener {
            override fun onFormat(format: CodecOutputFormat) {
                control.execute {
                    if (kind == TrackKind.VIDEO) s.videoFormat = format else s.audioFormat = format
                }
            }

            override fun onSample(ptsUs: Long, sync: Boolean, bytes: ByteArray, outputElapsedNs: Long) {
                // Nothing is queued once aborted.
                if (s.aborted) return
                val pending = PendingOutput(kind, ptsUs, sync, bytes, outputElapsedNs)
                control.execute { onOutput(s, pending) }
            }

            override fun onEnd() {
                control.execute {
                    // With a sensor clock, video end goes through the rendezvous, and the close
                    // completes later via `settled()`.
                    if (kind == TrackKind.VIDEO) s.videoEnded = true else s.audioEnded = true
                    // A sensor-clock session finishes its rendezvous first; that path reaches
                    // maybeFinishClose through settled().
                    if (kind == TrackKind.VIDEO && s.sensorClock != null) s.sensorClock?.finish()
                    else maybeFinishClose(s)
                }
            }

            override fun onError(reason: String) {
                control.execute { teardown(s, "${kind.name.lowercase()}_encoder_failed:$reason", reportFailure = true) }
            }
        }

    // CLOSING still emits, so samples drained after end of stream reach the sink. While STARTING
    // with the default cap of 240, sample 241 fails the capture instead of being buffered.
    private fun onOutput(s: Session, p: PendingOutput) {
        when (s.phase) {
            // Output after teardown is dropped.
            Phase.TEARDOWN, Phase.RELEASING, Phase.DONE -> Unit
            Phase.STARTING -> {
                if (s.preOpen.size >= timeouts.maxPreOpenSamples) {
                    teardown(
                        s,
                        "encoder_output_before_camera_ready:" +
                            "exceeded ${timeouts.maxPreOpenSamples} samples",
                        reportFailure = true,
                    )
                } else {
                    s.preOpen.add(p)
                }
            }

            Phase.RUNNING, Phase.CLOSING -> emit(s, p)
        }
    }

    // Failures inside emission tear the capture down with a failure token. `FailureToken.of` maps
    // the message: if it returns the family itself, the message is appended, e.g.
    // "video_sample_failed:boom"; otherwise the message is passed unchanged.
    private fun emit(s: Session, p: PendingOutput) {
        try {
            when (p.kind) {
                TrackKind.VIDEO -> emitVideo(s, p)
                TrackKind.AUDIO -> emitAudio(s, p)
            }
        } catch (t: Throwable) {
            // A message that maps to no specific failure token is prefixed with the track's family.
            val reason = t.message ?: t.javaClass.simpleName
            val family = "${p.kind.name.lowercase()}_sample_failed"
            val canonical = FailureToken.of(reason, family)
            val token = if (canonical == family) "$family:$reason" else reason
            teardown(s, token, reportFailure = true)
        }
    }

    /**
     * Emits one video sample while a [SensorClock] owns admission: the init segment goes out
     * at once, the sample waits in the rendezvous.
     */
    private fun emitSensorClockVideo(s: Session, clock: SensorClock, p: PendingOutput) {
        // As on the plain path, video before the first sync frame is counted and dropped, and the
        // init is built from that sync frame.
        if (!s.videoInitSent) {
            if (!p.sync) {
                s.droppedBeforeSync += 1
                return
            }
            // A missing output format throws, and `emit` turns the throw into a teardown.
            val format = s.videoFormat ?: error("video sample before output format")
            val plan = s.request.plan
            val init = s.init.videoInit(
                plan.codec,
                format,
                format.width ?: s.width,
                format.height ?: s.height,
                plan.spec.fps,
                s.rotation,
                p.ptsUs,
                p.bytes,
                p.sync,
            )
            // The rendezvous is created before logging, so a recording with no configured session
            // logs the forced SERVICE_OFFSET_UNENCLOSED admission.
            clock.ensure()
            val source = host.timestampSource
            // A recording already in sensor time needs no normalizer.
            s.normalizer = if (clock.recordsSensorTime) {
                null
            } else {
                // The normalizer is resolved once, from the timestamp source, a measured offset,
                // the first sync PTS and the current elapsed time, and then applies to every later
                // video sample.
                SensorTimestampNormalizer.resolve(
                    source,
                    SensorTimestampNormalizer.measureOffsetUs(clocks),
                    p.ptsUs,
                    clocks.elapsedRealtimeNanos() / 1_000,
                )
            }
            // Later samples of this recording skip the init branch, even if the log or diagnostics
            // below fail.
            s.videoInitSent = true
            runCatching {
                sensorClockLog(
                    SensorClockDiagnostic.sensorBaseLine(
                        s.token,
                        clock.policy,
                        clock.session,
                        clock.tags?.generation,
                        source,
                        clock.host.perFrameControl,
                        clock.admission,
                        p.ptsUs,
                        p.outputNs,
                        s.normalizer,
                    ),
                )
            }
            diag(
                s, "video_init", mapOf(
                    "codecs" to init.codecString,
                    "bytes" to init.bytes.size,
                    "timestamps" to (s.normalizer?.reason ?: "sensor base, recorded as reported"),
                    "droppedBeforeSync" to s.droppedBeforeSync,
                ),
            )
            // The init is queued straight to the sink, so it precedes every video sample the
            // rendezvous later releases.
            deliver(s) { it.onInit(s.token, TrackKind.VIDEO, init) }
        }
        // Without a normalizer the recorded time is the encoder PTS, and the clock label is
        // "sensor_base".
        val recordedUs = s.normalizer?.toElapsedUs(p.ptsUs) ?: p.ptsUs
        val base = s.normalizer?.let {
            if (it.passThrough) "normalized_pass_through" else "normalized_add_delta"
        } ?: "sensor_base"
        avSync(s, clockOfVideo = base) { d, now, audio ->
            d.onVideo(recordedUs, p.outputNs, now, audio)
        }
        // The sample waits in the rendezvous with its raw PTS, recorded time, output time and
        // size. The video callback in `ensure` delivers it with its timing.
        clock.ensure().onSample(Held(p, recordedUs), p.ptsUs, recordedUs, p.outputNs, p.bytes.size, clocks.elapsedRealtimeNanos())
        clock.settled()
    }

    // A sensor clock owns all admission and delivery of video samples when present.
    private fun emitVideo(s: Session, p: PendingOutput) {
        s.sensorClock?.let {
            emitSensorClockVideo(s, it, p)
            return
        }
        if (!s.videoInitSent) {
            // Samples before the first sync frame are dropped and counted.
            if (!p.sync) {
                s.droppedBeforeSync += 1
                return
            }
            val format = s.videoFormat ?: error("video sample before output format")
            val plan = s.request.plan
            val init = s.init.videoInit(
                plan.codec,
                format,
                format.width ?: s.width,
                format.height ?: s.height,
                plan.spec.fps,
                s.rotation,
                p.ptsUs,
                p.bytes,
                p.sync,
            )
            // The observed time and offset are measured once, at the first sync frame. Monotonic
            // hosts get an offset-only normalizer; other hosts resolve one from the source and the
            // first PTS.
            val observedUs = clocks.elapsedRealtimeNanos() / 1_000
            val timestampSource = host.timestampSource
            val offset = SensorTimestampNormalizer.measureOffset(clocks)
            val offsetUs = offset.offsetUs
            val n = if (host.monotonicTimestamps) {
                SensorTimestampNormalizer.monotonic(offsetUs)
            } else {
                SensorTimestampNormalizer.resolve(timestampSource, offsetUs, p.ptsUs, observedUs)
            }
            s.normalizer = n
            // From here the same normalizer converts every video PTS of this recording.
            s.videoInitSent = true
            // One line holds both the measurement and the decision it produced.
            runCatching {
                sensorClockLog(
                    SensorClockDiagnostic.line(
                        s.token, timestampSource, p.ptsUs, p.outputNs,
                        observedUs, offsetUs, offset.bracketNs, n,
                    ),
                )
            }
            diag(
                s, "video_init", mapOf(
                    "codecs" to init.codecString,
                    "bytes" to init.bytes.size,
                    "timestamps" to n.reason,
                    "droppedBeforeSync" to s.droppedBeforeSync,
                ),
            )
            deliver(s) { it.onInit(s.token, TrackKind.VIDEO, init) }
        }
        // On this path `normalizer` is set in the same branch that sets `videoInitSent`, so it
        // exists for every sample that reaches this line.
        val recordedUs = s.normalizer!!.toElapsedUs(p.ptsUs)
        avSync(s, clockOfVideo = if (s.normalizer!!.passThrough) "normalized_pass_through" else "normalized_add_delta") { d, now, audio -> d.onVideo(recordedUs, p.outputNs, now, audio) }
        // A timing failure falls back to NONE.
        val timing = runCatching {
            // This may build the associator if no frame callback did it first. An associator that
            // throws yields `SampleTiming.NONE` rather than failing the capture.
            associator(s).onSample(p.ptsUs, recordedUs, p.outputNs)
        }.getOrDefault(SampleTiming.NONE)
        if (timing is SampleTiming.Bounded) s.boundedDelivered = true
        val sample = EncodedSample(recordedUs, p.sync, p.bytes, p.outputNs, timing)
        deliver(s) { it.onSample(s.token, TrackKind.VIDEO, sample) }
    }

    // The audio init is built from the first audio sample; audio needs no sync frame, and every
    // audio sample is marked sync.
    private fun emitAudio(s: Session, p: PendingOutput) {
        if (!s.audioInitSent) {
            val format = s.audioFormat ?: error("audio sample before output format")
            val init = initBuilder.audioInit(format, p.ptsUs, p.bytes)
            s.audioInitSent = true
            diag(s, "audio_init", mapOf("codecs" to init.codecString, "bytes" to init.bytes.size))
            deliver(s) { it.onInit(s.token, TrackKind.AUDIO, init) }
        }
        avSync(s) { d, now, audio -> d.onAudio(p.ptsUs, p.outputNs, now, audio) }
        // With a sensor clock, audio keeps its encoder PTS and waits in the rendezvous.
        s.sensorClock?.rendezvous?.let {
            // Audio enters the rendezvous only once it exists. Before the first configured session
            // or the first sync video frame, audio is delivered directly.
            it.onOrdered(Held(p, p.ptsUs), p.bytes.size, clocks.elapsedRealtimeNanos())
            s.sensorClock?.settled()
            return
        }
        val sample = EncodedSample(p.ptsUs, true, p.bytes, p.outputNs)
        deliver(s) { it.onSample(s.token, TrackKind.AUDIO, sample) }
    }

    /** One sample held by the sensor-clock rendezvous, with its recorded time. */
    private class Held(val output: PendingOutput, val recordedUs: Long)

    /**
     * Bounds one close end to end when [Timeouts.totalCloseMs] is set. On expiry the session
     * is failed, its encoders aborted, its surface forgotten, and it is released and finished.
     */
    private fun armCloseDeadline(s: Session) {
        /**
         * Armed at most once, by `beginClose` or `teardown`, and only when `totalCloseMs` is set.
         * On expiry, release and finish run without waiting for release callbacks. `finish` then
         * quarantines the session if encoders or the surface have not settled. For example, 4_000
         * ms bounds the whole close.
         */
        if (s.closeDeadline != null || s.phase == Phase.DONE) return
        val durationMs = timeouts.totalCloseMs ?: return
        s.closeDeadline = control.schedule(
            {
                if (s.phase == Phase.DONE) return@schedule
                diag(s, "pair_close_deadline", mapOf("ms" to durationMs))
                s.failed = true
                s.aborted = true
                runCatching { s.video?.abort() }
                runCatching { s.audio?.abort() }
                runCatching {
                    // The urgent detach's callback alone records the physical detach;
                    // `hardwareSettled` then frees the quarantine if releases are done.
                    host.detachEncoderSurface(true) {
                        control.execute {
                            s.physicalDetached = true
                            hardwareSettled(s)
                        }
                    }
                }
                runCatching { release(s) }
                finish(s)
            },
            durationMs, TimeUnit.MILLISECONDS,
        )
    }

    // Only STARTING or RUNNING sessions begin a close. A session closed before opening has
    // produced no sink-visible tracks, so both ends are treated as already reached. Audio of an
    // opened session is stopped so it can drain.
    private fun beginClose(s: Session) {
        if (s.phase != Phase.STARTING && s.phase != Phase.RUNNING) return
        val wasOpened = s.phase == Phase.RUNNING
        s.phase = Phase.CLOSING
        s.preparation?.close()
        s.preparation = null
        armCloseDeadline(s)
        s.timer?.cancel(false)
        s.preOpen.clear()
        // A session closed before it opened does not wait for its tracks to end.
        if (!wasOpened) {
            s.videoEnded = true
            s.audioEnded = true
        }
        s.audio?.let { a ->
            if (wasOpened) a.stop() else s.audioEnded = true
        }
        if (s.audio == null) s.audioEnded = true
        // The end of stream is signalled only after the surface is detached or its guard fired.
        // The end-of-stream timer fails the close as "end_of_stream_timeout:not drained within
        // 3000 ms" with the defaults.
        detachThen(s, urgent = false) {
            if (s.phase != Phase.CLOSING) return@detachThen
            // Skipped when video already ended. The final `maybeFinishClose` covers sessions whose
            // tracks were already marked ended.
            if (!s.videoEnded) s.video?.signalEndOfStream()
            s.timer = control.schedule(
                {
                    if (s.phase != Phase.CLOSING) return@schedule
                    teardown(s, "end_of_stream_timeout:not drained within ${timeouts.eosMs} ms", reportFailure = true)
                },
                timeouts.eosMs, TimeUnit.MILLISECONDS,
            )
            maybeFinishClose(s)
        }
    }

    // Release waits for the detach, both track ends and, with a sensor clock, an idle rendezvous.
    // Because only CLOSING passes, teardown uses its own path to release.
    private fun maybeFinishClose(s: Session) {
        if (s.phase != Phase.CLOSING || !s.detached || !s.videoEnded || !s.audioEnded) return
        s.timer?.cancel(false)
        // Wait while a sensor-clock rendezvous still holds samples; settled() calls back here.
        s.sensorClock?.let { if (!it.idle) return }
        release(s)
    }

    /**
     * Detaches the encoder surface, guarded by a timeout; [then] runs on the control thread
     * once the detach settles or the guard fires, whichever is first.
     */
    private fun detachThen(s: Session, urgent: Boolean, then: () -> Unit) {
        // A surface never attached, or already detached, needs no wait, and `then` runs at once on
        // the control thread.
        if (!s.attachRequested || s.detached) {
            s.detached = true
            then()
            return
        }
        // The host callback and the guard timer race; `done` lets only the first run `then`, and
        // that run hops to the control executor.
        val done = AtomicBoolean(false)
        fun proceed() {
            if (!done.compareAndSet(false, true)) return
            control.execute {
                s.detached = true
                then()
            }
        }
        // Only a retrying close on a screen-capture host uses the retry detach.
        val detach = if (s.retrying && host is ScreenCaptureHost) {
            (host::detachForRetry)
        } else {
            (host::detachEncoderSurface)
        }
        detach(urgent) { outcome ->
            if (timeouts.totalCloseMs != null || s.retrying) {
                control.execute {
                    s.physicalDetached = true
                    hardwareSettled(s)
                }
            }
            diag(
                s, "encoder_detached", mapOf(
                    "resultCode" to outcome.resultCode, "waitedMs" to outcome.waitedMs,
                ),
            )
            proceed()
        }
        // The guard fires after `detachGuardMs` (2_000 ms by default). It only logs when the
        // detach had not reported, and its `proceed` is a no-op if the callback already ran.
        control.schedule(
            {
                if (!done.get()) {
                    diag(s, "encoder_detach_timeout", mapOf("ms" to timeouts.detachGuardMs))
                }
                proceed()
            },
            timeouts.detachGuardMs, TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Fails the session: reports the failure (or offers a fallback plan), aborts the encoders,
     * then detaches the surface and releases.
     */
    private fun teardown(s: Session, reason: String, reportFailure: Boolean) {
        // The deadline is armed before the phase guard, so a failure while CLOSING still bounds
        // the close. A second teardown returns at the guard.
        armCloseDeadline(s)
        if (s.phase == Phase.TEARDOWN || s.phase == Phase.RELEASING || s.phase == Phase.DONE) return
        s.phase = Phase.TEARDOWN
        s.preparation?.close()
        s.preparation = null
        s.failed = true
        s.timer?.cancel(false)
        s.preOpen.clear()
        // The rendezvous ends before detach or release; waiting samples are delivered unless
        // the session was aborted.
        s.sensorClock?.end(!s.aborted)
        // An aborted session reports nothing. Before the video init is sent, a catalog-checked
        // builder may offer a fallback plan; the sink accepts it by returning true from
        // onStartRefused, and otherwise onFailed is delivered.
        if (reportFailure && !s.aborted) {
            val retryPlan = if (!s.videoInitSent) {
                (initBuilder as? CatalogCheckedInit)?.fallbackAfter(s.request.plan, reason)
            } else {
                null
            }
            // `retrying` is set before the delivery is queued, so the detach below already uses
            // the retry path.
            s.retrying = retryPlan != null
            deliver(s) {
                if (retryPlan == null || !it.onStartRefused(s.token, reason, retryPlan))
                    it.onFailed(s.token, reason)
            }
        }
        diag(s, "capture_teardown", mapOf("reason" to reason))
        s.video?.abort()
        s.audio?.abort()
        // Encoders are aborted before the urgent detach, and release follows once the detach
        // settles or its guard fires.
        detachThen(s, urgent = true) { release(s) }
    }

    // Entered once. With no encoders, the session finishes at once. Otherwise each release
    // callback hops to the control executor, and the last one finishes and checks the hardware.
    // For example, video plus audio sets the count to 2: the first callback leaves 1, the second
    // reaches 0.
    private fun release(s: Session) {
        if (s.phase == Phase.RELEASING || s.phase == Phase.DONE) return
        s.phase = Phase.RELEASING
        val video = s.video
        val audio = s.audio
        s.releasesLeft = listOf(video, audio).count { it != null }
        if (s.releasesLeft == 0) {
            finish(s)
            return
        }
        fun one() {
            control.execute {
                s.releasesLeft -= 1
                if (s.releasesLeft == 0) {
                    finish(s)
                    hardwareSettled(s)
                }
            }
        }
        // The argument is true when the surface was never attached. An attached input surface is
        // retired through the host before the callback counts down.
        video?.release(!s.attachRequested) {
            if (s.attachRequested) host.retireSurface(video.inputSurface)
            one()
        }
        audio?.release { one() }
        // A stalled release fails and finishes the session.
        s.timer = control.schedule(
            {
                if (s.phase != Phase.RELEASING) return@schedule
                diag(s, "capture_release_timeout", mapOf("ms" to timeouts.releaseMs))
                s.failed = true
                finish(s)
            },
            timeouts.releaseMs, TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Frees the quarantine slot once every encoder is released and an attached surface is
     * physically detached, then reports [hardwareReleased].
     */
    private fun hardwareSettled(s: Session) {
        // Nothing is freed until every release has reported and an attached surface is physically
        // detached. Only the session that holds the quarantine slot clears it, and
        // `hardwareReleased` runs outside the lock with its errors swallowed.
        if (s.releasesLeft != 0 || (s.attachRequested && !s.physicalDetached)) return
        val freed = synchronized(lock) {
            if (quarantined === s) {
                quarantined = null
                true
            } else {
                false
            }
        }
        if (freed) runCatching { hardwareReleased() }
    }

    /**
     * Terminal step: quarantines unsettled hardware when the close is bounded or retried,
     * publishes the timing status, clears the active slot and delivers the close.
     */
    private fun finish(s: Session) {
        // The phase guard makes finish run once, whether called by release, the release timeout or
        // the close deadline.
        if (s.phase == Phase.DONE) return
        s.phase = Phase.DONE
        s.closeDeadline?.cancel(false)
        s.timer?.cancel(false)
        // For example, with `totalCloseMs` set and one release still pending, the session moves to
        // `quarantined` before `active` is cleared, so the platform stays busy.
        if ((timeouts.totalCloseMs != null || s.retrying) && (s.releasesLeft > 0 || (s.attachRequested && !s.physicalDetached))) {
            synchronized(lock) { quarantined = s }
        }
        stopTiming(s)
        // Only a session that sent its video init writes an A/V-sync end line.
        if (s.videoInitSent) avSync(s) { d, now, audio -> d.end(now, audio) }
        val sensorClock = s.sensorClock
        // With a sensor clock, closure follows the rendezvous summary. Otherwise evidence counts
        // as closed unless a bounded timing was delivered.
        val evidenceClosed = sensorClock?.closureConfirmed ?: !s.boundedDelivered
        // Published before the terminal callback so a listener can read the token's final
        // evidence from inside `onClosed`.
        if (sensorClock != null) {
            val evidence = sensorClock.rendezvous?.summary()
            timingStatus = CaptureTimingStatus(
                s.token,
                sensorClock.admission,
                null,
                true,
                sensorClock.policy,
                evidence,
            )
            if (s.videoInitSent) {
                runCatching {
                    SensorClockDiagnostic.sensorBaseEndLines(
                        s.token,
                        sensorClock.admission,
                        sensorClock.tagsIssued,
                        sensorClock.sessions,
                        evidence,
                    ).forEach(sensorClockLog)
                }
            }
        } else {
            val summary = s.associator?.summary()
            timingStatus = CaptureTimingStatus(s.token, s.admission, summary, true)
            if (s.videoInitSent) {
                runCatching {
                    sensorClockLog(
                        SensorClockDiagnostic.endLine(
                            s.token, s.admission, s.probes, summary,
                        ),
                    )
                }
            }
        }
        val clean = !s.failed
        // The slot is cleared only if it still holds this session. `onClosed` and the evidence
        // fact go out even for an aborted session, since neither uses `deliver`.
        synchronized(lock) { if (active === s) active = null }
        diag(s, "capture_closed", mapOf("clean" to clean, "evidenceClosed" to evidenceClosed))
        if (evidenceClosed) deliverFact(s) { it.onTimingEvidenceClosed(s.token) }
        callbacks.execute { runCatching { s.request.sink.onClosed(s.token, clean) } }
    }

    /**
     * Delivers an event on the sink executor unless the session was aborted; there is no
     * phase check. A throwing sink is ignored.
     */
    private fun deliver(s: Session, block: (CaptureSink) -> Unit) {
        // The abort check runs when the event executes on the sink thread, so events queued before
        // an abort are dropped if the abort lands first.
        callbacks.execute {
            if (s.aborted) return@execute
            runCatching { block(s.request.sink) }
        }
    }

    // Used for timing facts the sink must receive even after an abort.
    private fun deliverFact(s: Session, block: (CaptureSink) -> Unit) {
        callbacks.execute {
            runCatching { block(s.request.sink) }
        }
    }

    private fun diag(s: Session, event: String, fields: Map<String, Any?>) {
        // The token is added last, so it replaces any field of the same name. Diagnostic failures
        // are swallowed.
        runCatching { diagnostics.event(s.streamTag, event, fields + mapOf("token" to s.token)) }
    }

    private companion object {
        /**
         * Shared by every platform instance in the process, so tag-source generations never repeat
         * across recordings.
         */
        val GENERATIONS = AtomicLong()
    }
}
