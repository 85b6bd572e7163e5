/*
 * Records one camera's capture as streams in a media index. Start and stop requests and platform
 * callbacks move each execution attempt through OPENING, RUNNING, CLOSING or ABORTING, and finally
 * TERMINAL. Encoded samples are packaged into parts, one packager per track. State decisions are
 * made under the recorder lock, and platform open, close and abort, as well as begin, are called
 * only after that lock is released. Every index and file effect travels through one channel read
 * by a single coroutine, so the open, writes, invalidation and end of an attempt are processed in
 * the order they were enqueued. Writes are charged against byte, part and write budgets when
 * admitted and credited back once processed or dropped.
 */
package video.pose.core.media

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import video.pose.core.interval.CameraRecorderDriver
import video.pose.core.interval.CameraTimeSource
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.RecorderEvent
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.SensorProbe
import video.pose.core.util.AtomicBool
import video.pose.core.util.Lock
import video.pose.core.util.toHex

/**
 * Recording state machine for one camera. Transitions run under one lock, packaging under a
 * per-track lock, and index and file work on a single worker behind a bounded backlog.
 */
class SegmentRecorder(
    private val cameraId: String,
    private val platform: CapturePlatform,
    private val writer: ImmutableAssetWriter,
    private val sha256: Sha256,
    private val index: MediaIndexStore,
    private val storage: MediaStorageProbe,
    indexScope: CoroutineScope,
    private val time: CameraTimeSource,
    private val scheduler: MediaScheduler,
    private val streamIdFactory: (Long) -> String,
    private val events: (RecorderEvent) -> Unit,
    private val diagnostics: MediaDiagnostics = MediaDiagnostics.NONE,
    private val config: SegmentRecorderConfig = SegmentRecorderConfig(),
    private val audioPermitted: () -> Boolean = { true },
    private val reserve: () -> StorageReservePolicy = { StorageReservePolicy() },
    private val streamFinished: (Long, String?) -> Unit = { _, _ -> },
    private val displayWallClock: DisplayWallClock? = null,
    private val timingFacts: StreamTimingStore = StreamTimingStore.UNSUPPORTED,
    private val vetoNotDurable: (String) -> Unit = {},
) : CameraRecorderDriver, CaptureSink {

    // Sealed, so the exec() lookup is exhaustive; every operation carries the attempt it belongs
    // to.
    private sealed interface IndexOp

    // First index operation of every attempt. Processing it writes the stream row and then runs
    // storage admission, which leads to the platform open.
    private class OpenOp(val exec: Exec, val stream: StreamDescriptor) : IndexOp

    // One sealed asset, either an init segment or a part, together with its bytes. The bytes are
    // nulled once the write is rejected or released. track is non-null only for init writes, whose
    // descriptor is stored before the asset is staged.
    private class WriteOp(
        val exec: Exec,
        val asset: SealedAsset,
        var bytes: ByteArray?,
        val validFrameMs: Long?,
        val track: TrackDescriptor?,
        val diagnosticName: String,
        val diagnosticFields: Map<String, Any?>,
    ) : IndexOp {
        /**
         * Read and written only inside release, under ownershipLock.
         */
        var released: Boolean = false
        // Budget accounting is fixed at admission; releasing twice never credits it twice.
        val byteCount: Long = asset.sizeBytes
        /**
         * Only parts count against indexBacklogLimit; init writes are charged to the byte and
         * write budgets only.
         */
        val counted: Boolean = asset.kind == AssetKind.PART
    }

    // Enqueued by finishLocked, which returns early for a TERMINAL attempt, so each attempt gets
    // at most one. Its status and reason can still be replaced by a late indexFailure when the
    // worker processes it.
    private class EndOp(
        val exec: Exec,
        val status: StreamStatus,
        val endMs: Long,
        val reason: String?,
    ) : IndexOp

    /** Records a timing retraction of an execution in the index. */
    private class InvalidateOp(
        val exec: Exec,
        val recordedElapsedMs: Long,
    ) : IndexOp

    /** Retries storage admission and open for an execution that found the platform busy. */
    private class AdmitOp(val exec: Exec) : IndexOp

    // Per-kind state of one attempt. mp4TrackId and timescale are parsed from the stored init
    // segment; logicalTrackId keys asset ids and index rows.
    private class Track(
        val kind: TrackKind,
        val logicalTrackId: Int,
        val mp4TrackId: Int,
        val timescale: Long,
    ) {
        /**
         * Guards packager and closed. When both locks are held, this one is taken first and the
         * recorder lock second: commitPart and fail take the recorder lock while it is held. Paths
         * that start under the recorder lock release it before taking this one.
         */
        val lock: Lock = Lock()
        /**
         * Created lazily by the first sample that reaches the track.
         */
        var packager: TrackPackager? = null
        /**
         * Set by the final flush at close, by a format error from the packager, or by a rejected
         * part. Later samples of this track are ignored.
         */
        var closed = false
    }

    // OPENING lasts until onOpened. CLOSING follows a stop once open was issued. ABORTING follows
    // a failure, a close timeout or an emergency stop. TERMINAL, set only by finishLocked, is
    // final.
    private enum class Phase { OPENING, RUNNING, CLOSING, ABORTING, TERMINAL }

    // A start request that has not begun. attempt is above zero only for the retry that follows a
    // refused start, and it suffixes the stream id.
    private class Pending(
        val executionId: Long,
        val permit: RecorderStartPermit,
        val attempt: Int = 0,
    )

    // One attempt of one execution. A retry keeps the executionId but gets a new token, so
    // callbacks from the old attempt no longer match. Most mutable fields are guarded by the
    // recorder lock. streamCommitted, frozenTracks and indexFailure are written only by the index
    // worker.
    private class Exec(
        val executionId: Long,
        val permit: RecorderStartPermit,
        val token: Long,
        val streamId: String,
        val plan: StreamPlan,
        val createdMs: Long,
        val attempt: Int = 0,
    ) {
        var phase: Phase = Phase.OPENING
        /**
         * Set by the worker once openStream returns; writes and timing records check it first.
         */
        var streamCommitted = false
        /** True once the platform open has been issued for this execution. */
        var openIssued = false
        /**
         * Set in onOpened; supplies the rotation for the init header and the timing policy
         * version.
         */
        var opened: OpenedCapture? = null
        /**
         * Lets a packager created after a retraction start with its assurance already retracted.
         */
        var timingRetracted = false
        /**
         * Finalising timing at the end requires this flag. A bounded video sample after closure
         * clears it and sets evidenceReopened, after which closure callbacks are ignored.
         */
        var evidenceClosed = false
        var evidenceReopened = false
        /** True once the timing invalidation of this execution has been recorded by the timing store. */
        @Volatile var invalidationDurable = false
        /** Guards the single report that the retraction's veto could not be made durable. */
        val vetoLossSaid = AtomicBool(false)
        /** Elapsed time at which timing assurance was first retracted, or null. */
        @Volatile var retractedAtMs: Long? = null
        /**
         * Suppresses streamFinished for this attempt, so only its replacement reports the
         * execution finished.
         */
        var supersededAttempt = false
        /** Fallback plan to start with once this attempt closes after a refused start. */
        var retry: StreamPlan? = null
        /**
         * Reason from onStartRefused; it becomes the failure reason of the superseded attempt.
         */
        var refusal: String? = null
        val tracks = HashMap<TrackKind, Track>()
        /** Track ids whose descriptors are already stored in the index. */
        val frozenTracks = HashSet<Int>()
        /**
         * Presentation time of the first sync video sample, or -1 before one arrives. Every
         * packager of the attempt uses it as its media base.
         */
        var baseUs = -1L
        var firstVideoSampleSeen = false
        /**
         * Compared with the current time by checkStall.
         */
        var lastVideoSampleMs = 0L
        /**
         * First failure reason. Once it is set, failLocked refuses any later reason.
         */
        var failure: String? = null
        /**
         * First storage or index failure seen by the worker. It turns a non-failed end into
         * FAILED.
         */
        var indexFailure: String? = null
        var stopRequested = false
        var stoppedEmitted = false
        /**
         * One timer slot shared by the busy retry, the first-frame deadline and the stall check.
         * Each replacement cancels the previous timer first.
         */
        var watchdog: MediaCancellable? = null
        var closeTimer: MediaCancellable? = null
        var droppedSamples = 0
        /**
         * Starts at the plan's target. setPartTargetMs updates it for packagers not yet created.
         */
        var partTargetMs: Int = plan.partTargetMs
    }

    // Snapshot taken under the recorder lock, so packaging can run holding only the track lock.
    private class SampleContext(
        val exec: Exec,
        val track: Track,
        val baseUs: Long,
        val partTargetMs: Int,
        val timingPolicyVersion: Int,
        val timingRetracted: Boolean,
    )

    // Guards current, pendingStart, highestSeen, nextToken and the lock-guarded fields of Exec.
    private val lock = Lock()
    // Latest attempt. It stays here after TERMINAL until begin replaces it.
    private var current: Exec? = null
    // At most one parked request; a newer one displaces it.
    private var pendingStart: Pending? = null
    /** Highest execution id ever requested; older or repeated requests are ignored. */
    private var highestSeen = Long.MIN_VALUE
    // Incremented for each attempt begun, so tokens are unique within this recorder.
    private var nextToken = 1L
    /** Guards the bytes, parts and writes currently owned by queued writes. */
    private val ownershipLock = Lock()
    // Charged in admit and credited in release; both happen under ownershipLock.
    private var ownedBytes = 0L
    private var ownedParts = 0
    private var ownedWrites = 0

    /** The latest storage check, kept for diagnostics. */
    data class StorageStatus(
        val phase: String,
        val executionId: Long,
        val assetId: String?,
        val capture: StorageDecision,
        val drain: StorageDecision?,
    )

    // Written by the index worker, readable from any thread.
    @Volatile private var lastStorage: StorageStatus? = null

    /** The newest storage reservation result, or null before any media admission was attempted. */
    fun storageStatus(): StorageStatus? = lastStorage

    /**
     * Storage a stream may need at once: the whole index byte budget, one track or two with audio,
     * and the index write limit.
     */
    fun storageDemand(audioEnabled: Boolean): StorageDemand = StorageDemand(
        admittedByteLimit = config.indexByteLimit,
        tracks = if (audioEnabled) 2 else 1,
        writeLimit = config.indexWriteLimit,
    )

    // Unlimited capacity, so trySend fails only once the channel is closed. Writes are bounded by
    // the admit budgets instead. dropped runs for elements the channel discards undelivered.
    private val queue = Channel<IndexOp>(Channel.UNLIMITED, onUndeliveredElement = ::dropped)

    // The worker runs until the channel closes or indexScope is cancelled. On completion for any
    // reason, closeAndDrain releases what is left.
    init {
        indexScope.launch {
            for (operation in queue) {
                process(operation)
            }
        }.invokeOnCompletion {
            closeAndDrain()
        }
    }

    // Closing first makes every later trySend fail, so callers handle the loss themselves instead
    // of leaving items queued with no reader.
    private fun closeAndDrain() {
        // Once the worker is gone, release everything still queued.
        queue.close()
        var undelivered = queue.tryReceive().getOrNull()
        while (undelivered != null) {
            dropped(undelivered)
            undelivered = queue.tryReceive().getOrNull()
        }
    }

    // Credits a lost write's budget. A lost end or invalidation reports a veto loss only when a
    // retraction happened and was not yet durable.
    private fun dropped(operation: IndexOp) {
        if (operation is WriteOp) release(operation)
        // A dropped invalidation or end leaves an undurable veto; report it once.
        if (operation is InvalidateOp || operation is EndOp) {
            val e = operation.exec()
            if (!e.invalidationDurable && e.retractedAtMs != null) {
                sayVetoNotDurable(e, "index_worker_ended", error = null)
            }
        }
    }

    /**
     * Report, once per execution, that its timing veto was not made durable. Failures of the
     * diagnostics or the callback are swallowed.
     */
    private fun sayVetoNotDurable(exec: Exec, cause: String, error: String?) {
        // compareAndSet keeps the report to one even when the worker and a callback thread race.
        if (!exec.vetoLossSaid.compareAndSet(false, true)) return
        val elapsed = exec.retractedAtMs
        try {
            diagnostics.event(exec.streamId, "sensor_clock_veto_not_durable", mapOf(
                "executionId" to exec.executionId,
                "cause" to cause,
                "retractedAtElapsedMs" to elapsed,
                "error" to error,
            ))
        } catch (_: Exception) {
        }
        try {
            // The error text is cut to 120 characters, double quotes become single quotes and
            // newlines become spaces, so the message stays one line with a quoted field. For
            // example, disk "x" becomes disk 'x'.
            vetoNotDurable(
                "sensor_clock_veto_not_durable stream=${exec.streamId} execution=${exec.executionId} " +
                    "cause=$cause retractedAtElapsedMs=${elapsed ?: "none"} " +
                    "error=\"${(error ?: "none").take(120).replace('"', '\'').replace('\n', ' ')}\"",
            )
        } catch (_: Exception) {
        }
    }

    /** Currently owned index bytes and parts. */
    internal fun indexOwnership(): Pair<Long, Int> {
        // Both counters are read in one lock scope, so the pair is consistent.
        ownershipLock.withLock {
            return ownedBytes to ownedParts
        }
    }

    /** All index-operation budgets are read in the same lock scope that mutates them. */
    internal fun indexWrites(): Int = ownershipLock.withLock { ownedWrites }

    // Rejects mismatched and stale ids, then starts at once, finishes an unopened attempt and
    // starts, or parks behind an open attempt that is sent to close. With highestSeen at 5, a
    // request for 4 or 5 is ignored and 6 proceeds.
    override fun requestStart(executionId: Long, permit: RecorderStartPermit) {
        // A mismatched permit does not touch highestSeen, so a correct request with the same id
        // can still start later.
        if (permit.executionId != executionId) {
            diagnostics.event("", "start_ignored", mapOf("executionId" to executionId, "reason" to "invalid_permit"))
            return
        }
        // A revoked permit still consumes its id; a repeat of that id is then reported as
        // duplicate_or_stale.
        if (!permit.isValid) {
            var first = false
            lock.withLock {
                if (executionId > highestSeen) {
                    highestSeen = executionId
                    first = true
                }
            }
            diagnostics.event("", "start_ignored", mapOf("executionId" to executionId, "reason" to
                if (first) "revoked_permit" else "duplicate_or_stale"))
            // Only the first sighting of a revoked identity reports it finished.
            if (first) {
                try {
                    streamFinished(executionId, null)
                } catch (_: Exception) {
                }
            }
            return
        }
        var closeExisting: Long? = null
        var startNow: Pending? = null
        lock.withLock {
            if (executionId <= highestSeen) {
                diagnostics.event("", "start_ignored", mapOf("executionId" to executionId, "reason" to "duplicate_or_stale"))
                return
            }
            highestSeen = executionId
            val request = Pending(executionId, permit)
            val active = current
            // With nothing live, the request starts directly without replacing or parking
            // anything.
            if (active == null || active.phase == Phase.TERMINAL) {
                startNow = request
            } else {
                // A CLOSING or ABORTING attempt is already ending, so it is left alone and the
                // request is only parked.
                if (active.phase == Phase.OPENING || active.phase == Phase.RUNNING) {
                    // A not-yet-open execution finishes at once and the new request starts directly;
                    // an open one enters bounded closure and the request is parked behind it.
                    active.stopRequested = true
                    if (!active.openIssued) {
                        // stopRequested is set and clean is true, so this attempt ends ENDED with
                        // no reason.
                        finishLocked(active, clean = true)
                        startNow = request
                        return@withLock
                    }
                    active.phase = Phase.CLOSING
                    cancelWatchdogLocked(active)
                    armCloseTimerLocked(active)
                    closeExisting = active.token
                }
                // The displaced request never began; it is reported stopped and finished with no
                // stream id.
                pendingStart?.let {
                    stoppedUnopenedLocked(it.executionId)
                    diagnostics.event(active.streamId, "pending_start_replaced", mapOf(
                        "replaced" to it.executionId,
                        "by" to executionId,
                    ))
                }
                pendingStart = request
                diagnostics.event(active.streamId, "start_parked", mapOf(
                    "executionId" to executionId,
                    "behind" to active.executionId,
                ))
            }
        }
        // Close is called first, then begin; begin takes the recorder lock again itself.
        closeExisting?.let { platform.close(it) }
        startNow?.let(::begin)
    }

    override fun requestStop(executionId: Long) {
        var closeToken: Long? = null
        var next: Pending? = null
        lock.withLock {
            // A parked request is stopped without any attempt having existed for it.
            if (pendingStart?.executionId == executionId) {
                pendingStart = null
                stoppedUnopenedLocked(executionId)
                return
            }
            val e = current
            // A stop for any other execution is ignored.
            if (e == null || e.executionId != executionId) return
            when (e.phase) {
                Phase.OPENING, Phase.RUNNING -> {
                    e.stopRequested = true
                    cancelWatchdogLocked(e)
                    if (!e.openIssued) {
                        // Nothing was opened yet: finish directly and start whatever is parked.
                        finishLocked(e, clean = true)
                        next = takePendingLocked()
                    } else {
                        e.phase = Phase.CLOSING
                        armCloseTimerLocked(e)
                        closeToken = e.token
                    }
                }
                // Only the flag changes. It decides ENDED over unexpected_close at finish and
                // suppresses a later Failed event.
                Phase.CLOSING, Phase.ABORTING -> e.stopRequested = true
                Phase.TERMINAL -> Unit
            }
        }
        // Platform calls happen outside the lock.
        closeToken?.let { platform.close(it) }
        next?.let(::begin)
    }

    // Unlike requestStop, this never begins a parked request; it discards it.
    override fun emergencyStop() {
        var abort: Long? = null
        lock.withLock {
            pendingStart?.let {
                pendingStart = null
                stoppedUnopenedLocked(it.executionId)
            }
            val e = current
            if (e != null && e.phase != Phase.TERMINAL) {
                e.stopRequested = true
                // An attempt already aborting has had its abort sent, so nothing more is done.
                if (e.phase != Phase.ABORTING) {
                    cancelWatchdogLocked(e)
                    e.closeTimer?.cancel()
                    // An unopened execution finishes at once; an opened one is aborted on the platform.
                    if (!e.openIssued) finishLocked(e, clean = false)
                    else {
                        // Finish follows when the platform reports closed.
                        e.phase = Phase.ABORTING
                        abort = e.token
                    }
                }
            }
        }
        abort?.let { platform.abort(it) }
    }

    // With no attempt, platform idleness decides. ABORTING counts as stopped. OPENING counts as
    // active even before open is issued.
    override fun probeSensor(): SensorProbe = lock.withLock {
        val e = current
        when {
            e == null -> if (platform.isIdle()) SensorProbe.STOPPED else SensorProbe.UNKNOWN
            e.phase == Phase.TERMINAL || e.phase == Phase.ABORTING -> SensorProbe.STOPPED
            else -> SensorProbe.ACTIVE
        }
    }

    /** Identity captured concurrently with frame delivery; older callbacks cannot relabel a new file. */
    fun streamIdForCapture(token: Long): String? =
        lock.withLock { current?.takeIf { it.token == token }?.streamId }

    /** Applies a new part target to the current execution and its track packagers. */
    fun setPartTargetMs(ms: Int) {
        // Values outside the allowed set throw IllegalArgumentException before any state changes.
        require(ms in StreamPlan.PART_TARGETS_MS) { "part target $ms not in ${StreamPlan.PART_TARGETS_MS}" }
        var tracks: List<Track> = emptyList()
        lock.withLock {
            val e = current ?: return
            if (e.phase == Phase.TERMINAL) return
            e.partTargetMs = ms
            tracks = e.tracks.values.toList()
        }
        // Live packagers are updated under their own locks after the recorder lock is released,
        // keeping the lock order.
        for (track in tracks) track.lock.withLock { track.packager?.partTargetMs = ms }
    }

    // Creates the attempt and queues its OpenOp. The platform open happens later on the worker,
    // after the stream row and storage admission.
    private fun begin(request: Pending) {
        lock.withLock {
            // Identity comparison: the parked slot is cleared only when it holds this same
            // request.
            if (pendingStart === request) pendingStart = null
            val active = current
            if (active != null && active.phase != Phase.TERMINAL) {
                // Only the newest request stays parked behind a live execution.
                val parked = pendingStart
                // If 7 is parked, a request for 6 is dropped here. If 5 is parked, 6 overwrites
                // it.
                if (parked == null || parked.executionId < request.executionId) pendingStart = request
                return
            }
            if (!request.permit.isValid) {
                // A revoked permit is reported stopped without opening anything.
                stoppedUnopenedLocked(request.executionId)
                return
            }
            val plan = request.permit.selection.plan
            // One reading serves both the stream row's creation time and the busy-timeout age.
            val created = time.now()
            val baseId = streamIdFactory(request.executionId)
            val streamId = if (plan.source == CaptureSource.SCREEN) "screen_$baseId" else baseId
            // Retries suffix the id. Attempt 2 of a screen stream with base id abc becomes
            // screen_abc_attempt2.
            val exec = Exec(
                request.executionId, request.permit, nextToken++,
                if (request.attempt == 0) streamId else "${streamId}_attempt${request.attempt}",
                plan, created.elapsedMs, request.attempt,
            ).also { current = it }
            val payload = planJson(plan, request.permit.selection.settings.revision)
            // A failing wall clock leaves the plan without its display anchor.
            val anchored = try {
                // into returns the payload with the anchor added; without a display clock the
                // plain payload is used.
                displayWallClock?.let { display ->
                    DisplayCreatedAnchor(display.epochMs(), created.elapsedMs, created.bootId).into(payload)
                }
            } catch (_: Exception) {
                null
            }
            // Enqueued under the lock, so the OpenOp precedes every later operation of this
            // attempt in the channel.
            enqueue(
                OpenOp(
                    exec,
                    StreamDescriptor(
                        exec.streamId,
                        cameraId,
                        exec.executionId,
                        StreamStatus.WRITING,
                        plan.codec.mime,
                        plan.audioEnabled,
                        created.bootId,
                        created.elapsedMs,
                        null,
                        anchored ?: payload,
                    ),
                ),
            )
            diagnostics.event(exec.streamId, "stream_created", mapOf(
                "executionId" to exec.executionId, "token" to exec.token,
                "codec" to plan.codec.name, "encoder" to plan.encoderName, "audio" to plan.audioEnabled))
        }
    }

    // Runs on the worker after storage admission passed. It rechecks everything under the lock and
    // issues the platform open.
    private fun issueOpen(exec: Exec) {
        var open: CaptureOpenRequest? = null
        var next: Pending? = null
        lock.withLock {
            // Repeated or stale calls, including from a busy-retry timer, return here.
            if (current !== exec || exec.phase != Phase.OPENING || exec.openIssued) return
            // A permit revoked before open finishes the execution cleanly.
            if (!exec.permit.isValid) {
                exec.stopRequested = true
                finishLocked(exec, clean = true)
                next = takePendingLocked()
            } else if (!platform.isIdle()) {
                // While the platform is busy, admission is retried until the busy timeout.
                val age = time.now().elapsedMs - exec.createdMs
                if (age >= config.busyTimeoutMs) {
                    failLocked(exec, "platform_busy")
                    finishLocked(exec, clean = false)
                    next = takePendingLocked()
                } else exec.watchdog = scheduler.schedule(config.busyRetryMs) { enqueue(AdmitOp(exec)) }
            } else if (exec.plan.audioEnabled && !audioPermitted()) {
                // Microphone permission is checked again right before open.
                failLocked(exec, "microphone_unavailable")
                finishLocked(exec, clean = false)
                next = takePendingLocked()
            } else if (!exec.permit.authorized) {
                failLocked(exec, "camera_authority_revoked")
                finishLocked(exec, clean = false)
                next = takePendingLocked()
            } else {
                // Set before platform.open runs outside the lock. From here on, a stop goes
                // through close rather than finishing at once.
                exec.openIssued = true
                // The first-frame deadline counts from when open is issued.
                exec.watchdog = scheduler.schedule(config.firstFrameTimeoutMs) { onFirstFrameDeadline(exec) }
                // This recorder is passed as the sink for the capture callbacks.
                open = CaptureOpenRequest(exec.token, exec.plan, exec.plan.audioEnabled, this)
            }
        }
        open?.let { platform.open(it) }
        next?.let(::begin)
    }

    // Idempotent. A failure gives FAILED with that reason. A stop with clean gives ENDED with no
    // reason; a stop without clean gives ENDED with aborted. No stop and no failure gives FAILED
    // with unexpected_close.
    private fun finishLocked(e: Exec, clean: Boolean, retrying: Boolean = false) {
        if (e.phase == Phase.TERMINAL) return
        e.phase = Phase.TERMINAL
        // An unopened attempt counts as having closed evidence, so its end can finalise timing.
        if (!e.openIssued) e.evidenceClosed = true  // no native output can exist before open
        cancelWatchdogLocked(e)
        e.closeTimer?.cancel()
        e.closeTimer = null
        // A recorded failure wins; an end without a stop request is a failure too.
        val status = when {
            e.failure != null -> StreamStatus.FAILED
            e.stopRequested -> StreamStatus.ENDED
            else -> StreamStatus.FAILED
        }
        val reason = e.failure ?: when {
            !e.stopRequested -> "unexpected_close"
            !clean -> "aborted"
            else -> null
        }
        // Enqueued even when retrying, so the superseded attempt still gets its end marker.
        enqueue(EndOp(e, status, time.now().elapsedMs, reason))
        // A retry keeps the execution alive under a new attempt, so no Stopped event is sent for
        // it.
        if (!retrying && !e.stoppedEmitted) {
            e.stoppedEmitted = true
            emitLocked(RecorderEvent.Stopped(e.executionId))
        }
        diagnostics.event(e.streamId, "stream_finished", mapOf(
            "executionId" to e.executionId, "status" to status.name,
            "reason" to reason, "clean" to clean, "droppedSamples" to e.droppedSamples))
    }

    // Hands over and clears the parked request in one step.
    private fun takePendingLocked(): Pending? = pendingStart.also { pendingStart = null }

    // Returns false when the attempt is terminal or already failed, so the first reason wins. It
    // records the failure but leaves the phase unchanged.
    private fun failLocked(e: Exec, reason: String): Boolean {
        if (e.phase == Phase.TERMINAL || e.failure != null) return false
        e.failure = reason
        cancelWatchdogLocked(e)
        // An execution that was already asked to stop reports no failure event.
        if (!e.stopRequested) emitLocked(RecorderEvent.Failed(e.executionId, reason))
        diagnostics.event(e.streamId, "recorder_failed", mapOf(
            "executionId" to e.executionId, "reason" to reason, "stopRequested" to e.stopRequested))
        return true
    }

    // An unopened attempt finishes now. An opened one is aborted on the platform and finishes when
    // onClosed arrives.
    private fun fail(e: Exec, reason: String) {
        var abort: Long? = null
        var next: Pending? = null
        lock.withLock {
            if (!failLocked(e, reason)) return
            if (!e.openIssued) {
                finishLocked(e, clean = false)
                // The parked request is taken only if this attempt is still current.
                if (current === e) next = takePendingLocked()
            }
            else if (e.phase != Phase.ABORTING) {
                // Aborting replaces any pending close timer.
                e.phase = Phase.ABORTING
                e.closeTimer?.cancel()
                abort = e.token
            }
        }
        abort?.let { platform.abort(it) }
        next?.let(::begin)
    }

    // Cancels whichever timer holds the shared slot.
    private fun cancelWatchdogLocked(e: Exec) {
        e.watchdog?.cancel()
        e.watchdog = null
    }

    // If the platform has not reported closed within closeTimeoutMs, the close is escalated to an
    // abort. Stale timers are ignored by the current and phase check.
    private fun armCloseTimerLocked(e: Exec) {
        e.closeTimer?.cancel()
        e.closeTimer = scheduler.schedule(config.closeTimeoutMs) {
            val token = lock.withLock {
                if (current !== e || e.phase != Phase.CLOSING) return@schedule
                e.phase = Phase.ABORTING
                diagnostics.event(e.streamId, "close_timeout_abort", mapOf("executionId" to e.executionId))
                e.token
            }
            platform.abort(token)
        }
    }

    private fun onFirstFrameDeadline(e: Exec) {
        // Due only while the attempt is current, has seen no video sample and is OPENING or
        // RUNNING; a closing or aborting attempt is left to its close path.
        val due = lock.withLock { current === e && !e.firstVideoSampleSeen && e.phase == Phase.OPENING || current === e && !e.firstVideoSampleSeen && e.phase == Phase.RUNNING }
        if (due) fail(e, "no_frames")
    }

    // Fires when no video sample has arrived for stallTimeoutMs. Otherwise it reschedules for the
    // remaining time.
    private fun checkStall(e: Exec) {
        val stalled = lock.withLock {
            if (current !== e || e.phase != Phase.RUNNING || e.failure != null) return@withLock false
            val elapsed = time.now().elapsedMs - e.lastVideoSampleMs
            if (elapsed < config.stallTimeoutMs) {
                // With stallTimeoutMs 5000 and the last sample 2000 ms ago, the next check runs in
                // 3000 ms.
                e.watchdog = scheduler.schedule(config.stallTimeoutMs - elapsed) { checkStall(e) }
                return@withLock false
            }
            true
        }
        if (stalled) fail(e, "frames_stalled")
    }

    // Zero until onOpened supplies a version.
    private fun timingPolicyVersionLocked(e: Exec): Int =
        e.opened?.timingPolicyVersion ?: 0

    // Callbacks carrying an older token, or arriving before open or after TERMINAL, find nothing.
    private fun liveLocked(token: Long): Exec? =
        current?.takeIf { it.token == token && it.openIssued && it.phase != Phase.TERMINAL }

    // Extends the first-frame deadline while the source is preparing. With firstFrameTimeoutMs
    // 4000 and a budget of 6000, the deadline becomes 10000 ms from now.
    override fun onSourcePreparing(token: Long, budgetMs: Long) {
        lock.withLock {
            val e = liveLocked(token) ?: return
            // Budgets outside 1 to 120000 ms, stopping attempts and attempts past OPENING keep
            // their current deadline.
            if (e.phase != Phase.OPENING || e.stopRequested || budgetMs !in 1L..120_000L) return
            cancelWatchdogLocked(e)
            e.watchdog = scheduler.schedule(config.firstFrameTimeoutMs + budgetMs) { onFirstFrameDeadline(e) }
        }
    }

    // Records the actual capture, then sends any close or abort that was requested while open was
    // in flight.
    override fun onOpened(token: Long, actual: OpenedCapture) {
        var silent: Exec? = null
        var action: (() -> Unit)? = null
        lock.withLock {
            val e = liveLocked(token) ?: return
            e.opened = actual
            when {
                e.phase == Phase.ABORTING -> action = { platform.abort(token) }
                e.phase == Phase.CLOSING -> action = { platform.close(token) }
                // A permit revoked during open turns this into a bounded close.
                !e.permit.isValid -> {
                    e.stopRequested = true
                    e.phase = Phase.CLOSING
                    cancelWatchdogLocked(e)
                    armCloseTimerLocked(e)
                    action = { platform.close(token) }
                }
                // Requested audio that did not start fails the attempt once the lock is released;
                // the phase stays OPENING meanwhile.
                e.phase == Phase.OPENING && e.plan.audioEnabled && !actual.audioActive -> silent = e
                e.phase == Phase.OPENING -> e.phase = Phase.RUNNING
            }
            diagnostics.event(e.streamId, "capture_opened", mapOf(
                "width" to actual.width, "height" to actual.height,
                "rotation" to actual.rotationDegrees, "encoder" to actual.encoderName,
                "audioActive" to actual.audioActive, "phase" to e.phase.name))
        }
        // Platform calls and fail run outside the recorder lock.
        action?.invoke()
        silent?.let { fail(it, "audio_not_captured") }
    }

    // Builds, hashes and admits the init asset outside the recorder lock, then rechecks liveness
    // before admission.
    override fun onInit(token: Long, kind: TrackKind, init: InitResult) {
        var owner: Exec? = null
        var rotation = 0
        var timingVersion = 0
        lock.withLock {
            val e = liveLocked(token) ?: return
            // A second init for the same kind, and an audio init when the plan has no audio, are
            // ignored.
            if (e.failure != null || kind in e.tracks || (kind == TrackKind.AUDIO && !e.plan.audioEnabled)) return
            owner = e
            // Prefers the rotation reported at open over the plan's hint.
            rotation = e.opened?.rotationDegrees ?: e.plan.rotationHintDegrees
            timingVersion = timingPolicyVersionLocked(e)
        }
        val e = owner ?: return
        val logicalId = MediaTracks.idFor(kind)
        try {
            val immutableInit = if (kind == TrackKind.VIDEO) {
                // The rotation is patched into the track header of the copy that is hashed and stored.
                Fmp4.patchTkhdRotation(init.bytes, normalizeRotation(rotation))
            } else {
                // The asset owns its own copy rather than the callback's array.
                init.bytes.copyOf()
            }
            // Parsing can throw MediaFormatException, which fails the attempt as init_invalid.
            val track = Track(kind, logicalId, Fmp4.parseTrackId(immutableInit), Fmp4.parseTimescale(immutableInit))
            val relative = relativePathFor(e.streamId, AssetKind.INIT, kind, null)
            // A null part sequence gives the init asset id for this track.
            val sealed = SealedAsset(
                assetId = assetIdFor(e.streamId, logicalId, null),
                streamId = e.streamId,
                trackId = logicalId,
                kind = AssetKind.INIT,
                segmentSequence = null,
                partSequence = null,
                independent = false,
                dependencyStartPart = null,
                decodeStartTicks = null,
                durationTicks = null,
                firstSampleElapsedUs = null,
                lastSampleElapsedUs = null,
                relativePath = relative,
                sizeBytes = immutableInit.size.toLong(),
                sha256Hex = sha256.digest(immutableInit).toHex(),
                state = AssetState.STAGED,
                sealedElapsedMs = time.now().elapsedMs,
                timing = PartTiming.notApplicable(timingVersion),
            )
            // The mp4 track id and rotation are stored as JSON alongside the descriptor.
            val descriptor = TrackDescriptor(
                e.streamId, logicalId, kind, init.codecString, track.timescale, sealed.assetId,
                buildJsonObject {
                    put("mp4TrackId", JsonPrimitive(track.mp4TrackId))
                    put("rotation", JsonPrimitive(rotation))
                }.toString(),
            )
            val write = WriteOp(
                e, sealed, immutableInit, null, descriptor, "init_sealed", mapOf(
                    "kind" to kind.name, "bytes" to immutableInit.size,
                    "codec" to init.codecString, "timescale" to track.timescale, "rotation" to rotation))
            // If another init for this kind was registered meanwhile, this one is dropped
            // silently. The track is registered only when admitted, so until then its samples are
            // counted as dropped.
            val rejected = lock.withLock {
                if (liveLocked(token) !== e || e.failure != null || kind in e.tracks) return
                admit(write).also { if (it == null) e.tracks[kind] = track }
            }
            // fail runs after the recorder lock is released.
            if (rejected != null) fail(e, rejected)
        } catch (invalid: MediaFormatException) {
            fail(e, "init_invalid:${invalid.reason}")
        } catch (_: Exception) {
            fail(e, "write_failed")
        }
    }

    // Filters and anchors samples under the recorder lock, then packages them and commits the
    // finished parts under the track lock.
    override fun onSample(token: Long, kind: TrackKind, s: EncodedSample) {
        var context: SampleContext? = null
        lock.withLock {
            val e = liveLocked(token) ?: return
            if (e.failure != null) return
            // Samples for a track without an admitted init are counted and dropped.
            val t = e.tracks[kind] ?: run { e.droppedSamples += 1; return }
            if (kind == TrackKind.VIDEO) {
                // The timeline starts at the first sync video sample; any earlier non-sync video
                // sample is dropped.
                if (e.baseUs < 0) {
                    if (!s.sync) {
                        e.droppedSamples += 1
                        return
                    }
                    e.baseUs = s.ptsElapsedUs
                }
                // A bounded sample after the evidence closed reopens it.
                if (e.evidenceClosed && s.timing is SampleTiming.Bounded) {
                    // After reopening, later closure callbacks are ignored, so this attempt's
                    // timing is not finalised at the end.
                    e.evidenceClosed = false
                    e.evidenceReopened = true
                }
                e.lastVideoSampleMs = time.now().elapsedMs
                // The first video sample swaps the first-frame deadline for the stall check.
                if (!e.firstVideoSampleSeen) {
                    e.firstVideoSampleSeen = true
                    cancelWatchdogLocked(e)
                    e.watchdog = scheduler.schedule(config.stallTimeoutMs) { checkStall(e) }
                }
            } else if (e.baseUs < 0) {
                // Audio without a video anchor cannot provide a meaningful relative timeline.
                e.droppedSamples += 1
                return
            }
            // Values are captured now so the packaging below does not read the attempt under the
            // track lock.
            context = SampleContext(
                e, t, e.baseUs, e.partTargetMs, timingPolicyVersionLocked(e), e.timingRetracted)
        }
        val c = context ?: return
        val e = c.exec
        val t = c.track
        val base = c.baseUs
        val partTarget = c.partTargetMs
        // The track lock is held through packaging and commits, so a track's parts are admitted in
        // sequence order.
        t.lock.withLock {
            if (t.closed) return
            val p = t.packager ?: TrackPackager(
                kind = t.kind,
                codecMime = mimeOf(e.plan, t.kind),
                trackId = t.mp4TrackId,
                timescale = t.timescale,
                mediaBasePtsUs = base,
                partTargetMs = partTarget,
                byteCap = config.partByteCap,
                defaultSampleDurationUs = defaultDurationUs(e.plan, t.kind),
                timingPolicyVersion = c.timingPolicyVersion,
            ).also {
                // A retraction seen before this packager existed applies to it from the start.
                if (c.timingRetracted && t.kind == TrackKind.VIDEO) it.retractAssurance()
                t.packager = it
            }
            // A format error closes the track and fails the attempt; fail takes the recorder lock
            // inside the track lock, which matches the lock order.
            val parts = try { p.add(s) } catch (invalid: MediaFormatException) {
                t.closed = true
                fail(e, invalid.reason)
                return
            }
            // Commits stop at the first rejected part, and the remaining parts from this sample
            // are discarded.
            for (part in parts) if (!commitPart(e, t, part)) return
        }
    }

    // Returns true when the recorder accepts the fallback; the new attempt is begun in onClosed.
    override fun onStartRefused(token: Long, reason: String, next: StreamPlan): Boolean = lock.withLock {
        val e = liveLocked(token) ?: return false
        // A refused start is retried only before any video, and only with a fallback the plan declares.
        val expectedSeed = next.copy(startFallbacks = emptyList())
        val admitted = e.plan.startFallbacks.any { plannedSeed -> plannedSeed.copy(startFallbacks = emptyList()) == expectedSeed }
        if (e.stopRequested || e.failure != null || e.firstVideoSampleSeen ||
            e.tracks.containsKey(TrackKind.VIDEO) || !e.permit.isValid ||
            !e.permit.authorized || !admitted
        ) return false
        // The retry is only recorded here; the platform is expected to close the attempt next.
        e.retry = next
        e.refusal = reason
        // No first-frame deadline runs while the refused attempt closes.
        cancelWatchdogLocked(e)
        true
    }

    // The liveness check and fail take the recorder lock separately.
    override fun onFailed(token: Long, reason: String) {
        val e = lock.withLock { liveLocked(token) } ?: return
        fail(e, reason)
    }

    // Unlike other callbacks, this is accepted for a TERMINAL attempt, which counts as late.
    override fun onTimingRetracted(token: Long) {
        // The recorder lock is released before the video track's lock is taken.
        var video: Track? = null
        val event = lock.withLock {
            val e = current
            if (e == null || e.token != token || !e.openIssued) return
            val late = e.phase == Phase.TERMINAL
            e.timingRetracted = true
            // Only the first retraction records an invalidation in the index.
            val firstMs = if (e.retractedAtMs == null) {
                // If the attempt is already terminal, its EndOp is already queued, so this
                // invalidation is processed after the end marker.
                val recorded = time.now().elapsedMs
                e.retractedAtMs = recorded
                enqueue(InvalidateOp(e, recorded))
                recorded
            } else null
            video = e.tracks[TrackKind.VIDEO]
            Triple(e, firstMs, late)
        }
        val (e, firstMs, late) = event
        var sealedBefore = 0L
        var hadShortPart = false
        video?.let { track ->
            track.lock.withLock {
                // Without a packager there is nothing to retract yet; a packager created later
                // inherits the retraction through timingRetracted.
                val p = track.packager ?: return@withLock
                p.retractAssurance()
                sealedBefore = p.partsSealed
                hadShortPart = p.hasPending
            }
        }

        diagnostics.event(
            e.streamId,
            "timing_retracted",
            mapOf(
                "executionId" to e.executionId,
                "partsSealedBefore" to sealedBefore,
                "openPart" to hadShortPart,
                "first" to (firstMs != null),
                "late" to late,
            ),
        )
    }

    // Ignored after a bounded sample reopened the evidence.
    override fun onTimingEvidenceClosed(token: Long) {
        val e = lock.withLock { liveLocked(token)?.also { if (!it.evidenceReopened) it.evidenceClosed = true } } ?: return
        diagnostics.event(e.streamId, "timing_evidence_closed", mapOf("executionId" to e.executionId))
    }

    // A refused start with a fallback ends this attempt and begins the next. Otherwise tracks are
    // flushed and the attempt finishes.
    override fun onClosed(token: Long, clean: Boolean) {
        lock.withLock {
            val e = liveLocked(token) ?: return
            val retry = e.retry
            // The retry is taken only if nothing stopped, failed or revoked the execution
            // meanwhile.
            if (retry != null && !e.stopRequested && e.failure == null && e.permit.isValid && e.permit.authorized) {
                // The refused attempt ends with its refusal as reason and is replaced by the next attempt.
                e.failure = e.refusal
                e.supersededAttempt = true
                // The superseded attempt still ends through the normal EndOp path.
                finishLocked(e, clean = false, retrying = true)
                // current is now TERMINAL, so begin starts the new attempt at once with a child
                // permit and the next attempt number; a parked request stays parked behind it.
                begin(Pending(
                    e.executionId,
                    e.permit.child(e.executionId, CaptureSelection(e.permit.selection.settings, retry)),
                    e.attempt + 1,
                ))
                return
            }
        }
        // The lock was released, so liveness is checked again.
        val (e, tracks) = lock.withLock {
            val live = liveLocked(token) ?: return
            // Samples keep flowing to packagers until their tracks are marked closed.
            if (live.phase == Phase.OPENING || live.phase == Phase.RUNNING) live.phase = Phase.CLOSING
            cancelWatchdogLocked(live)
            live to live.tracks.values.toList()
        }
        // Flush each track's last part before the stream ends; a failed execution flushes nothing.
        for (t in tracks) {
            // Tracks already closed by an error or rejection are skipped.
            t.lock.withLock {
                if (t.closed) return@withLock
                t.closed = true
                // The failure flag is read under the recorder lock while the track lock is held.
                val valid = lock.withLock { e.failure == null }
                // A rejected flushed part fails the attempt, but finish still follows below.
                if (valid) t.packager?.flush()?.let { part -> commitPart(e, t, part) }
            }
        }
        var next: Pending? = null
        lock.withLock {
            // Another path may have finished the attempt while the tracks were flushed.
            if (e.phase == Phase.TERMINAL) return
            finishLocked(e, clean)
            if (current === e) next = takePendingLocked()
        }
        next?.let(::begin)
    }

    // Hashes the part and admits it as a write. Returns false when the attempt is terminal or the
    // write is rejected; callers then stop committing.
    private fun commitPart(e: Exec, t: Track, part: PackagedPart): Boolean {
        val rel = relativePathFor(e.streamId, AssetKind.PART, t.kind, part.partSequence)
        val bytes = part.bytes
        val sha = sha256.digest(bytes).toHex()
        val asset = SealedAsset(
            assetId = assetIdFor(e.streamId, t.logicalTrackId, part.partSequence),
            streamId = e.streamId,
            trackId = t.logicalTrackId,
            kind = AssetKind.PART,
            segmentSequence = part.segmentSequence,
            partSequence = part.partSequence,
            independent = part.independent,
            dependencyStartPart = part.dependencyStartPart,
            decodeStartTicks = part.decodeStartTicks,
            durationTicks = part.durationTicks,
            firstSampleElapsedUs = part.firstSampleElapsedUs,
            lastSampleElapsedUs = part.lastSampleElapsedUs,
            relativePath = rel,
            sizeBytes = bytes.size.toLong(),
            sha256Hex = sha,
            state = AssetState.STAGED,
            sealedElapsedMs = time.now().elapsedMs,
            // The timing decided by the packager travels with the part.
            timing = part.timing,
        )
        // First video parts report their first sample time and later ones their last, converted to
        // ms. For example, 12345678 µs becomes 12345 ms. Audio parts report nothing.
        val validFrameMs = if (t.kind != TrackKind.VIDEO) null else
            if (part.partSequence == 1L) part.firstSampleElapsedUs / 1000 else part.lastSampleElapsedUs / 1000
        // The terminal check and admission share one recorder lock scope.
        val rejected = lock.withLock {
            // A terminal execution accepts no further parts.
            if (e.phase == Phase.TERMINAL) return false
            admit(WriteOp(
                e, asset, bytes, validFrameMs, null, "part_sealed", mapOf(
                    "kind" to t.kind.name, "sequence" to part.partSequence, "segment" to part.segmentSequence,
                    "independent" to part.independent, "dependencyStartPart" to part.dependencyStartPart,
                    "durationTicks" to part.durationTicks,
                    "samples" to part.sampleCount, "bytes" to bytes.size,
                    "sha256" to sha)))
        }
        // Callers hold the track lock, so closed is set under it.
        if (rejected != null) {
            t.closed = true
            fail(e, rejected)
            return false
        }
        return true
    }

    // Checks run in order: item size, part count, write count, then bytes. With a limit of 100 and
    // 70 owned, a 40-byte write is refused and a 30-byte write brings the total to 100. The
    // subtraction stays non-negative because the first check bounds byteCount by the limit.
    private fun admit(op: WriteOp): String? {
        val rejected = ownershipLock.withLock {
            when {
                // A single item larger than the whole byte budget can never be admitted.
                op.byteCount > config.indexByteLimit -> "index_payload_too_large"
                op.counted && ownedParts >= config.indexBacklogLimit -> "index_backlog"
                ownedWrites >= config.indexWriteLimit -> "index_backlog"
                ownedBytes > config.indexByteLimit - op.byteCount -> "index_bytes_backlog"
                else -> {
                    ownedBytes += op.byteCount
                    ownedWrites += 1
                    if (op.counted) ownedParts += 1
                    null
                }
            }
        }
        // Nothing was charged, so there is nothing to release.
        if (rejected != null) {
            // A rejected write drops its bytes at once.
            op.bytes = null
            return rejected
        }
        // With unlimited capacity, only a closed channel fails here; the charge is then credited
        // back at once.
        val result = queue.trySend(op)
        if (result.isSuccess) return null
        release(op)
        return "index_failed"
    }

    // Any path may call this; the flag makes only the first call count.
    private fun release(op: WriteOp) {
        ownershipLock.withLock {
            // Each write's charge is returned exactly once.
            if (!op.released) {
                op.released = true
                ownedBytes -= op.byteCount
                ownedWrites -= 1
                if (op.counted) ownedParts -= 1
                op.bytes = null
            }
        }
    }

    // Used for non-write operations, which carry no budget.
    private fun enqueue(op: IndexOp) {
        val result = queue.trySend(op)
        if (!result.isSuccess) {
            // A closed queue fails the execution, except for end and invalidation operations.
            if (op !is EndOp && op !is InvalidateOp) fail(op.exec(), "index_failed")
            // A lost invalidation leaves the veto only in memory; report it.
            if (op is InvalidateOp) sayVetoNotDurable(op.exec, "index_queue_closed", error = null)
        }
    }

    private fun IndexOp.exec(): Exec = when (this) {
        is OpenOp -> exec
        is WriteOp -> exec
        is EndOp -> exec
        is InvalidateOp -> exec
        is AdmitOp -> exec
    }

    // A null observation is handed to the storage decision as unknown.
    private fun observe(): StorageObservation? = try {
        // A failed observation counts as unknown; cancellation is rethrown.
        storage.observe()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        null
    }

    /** Unavailable storage is reported as such; every other refusal counts as full. */
    private fun reasonOf(decision: StorageDecision): String = when (decision.verdict) {
        StorageVerdict.UNAVAILABLE -> "storage_unavailable"
        else -> "storage_full"
    }

    // Available byte fields are null when no observation was obtained.
    private fun storageFields(d: StorageDecision): Map<String, Any?> = mapOf(
        "verdict" to d.verdict.name,
        "detail" to d.detail,
        "shared" to d.sharedVolume,
        "requiredMediaBytes" to d.requiredMediaBytes,
        "requiredMetadataBytes" to d.requiredMetadataBytes,
        "mediaAvailableBytes" to d.observation?.media?.availableBytes,
        "metadataAvailableBytes" to d.observation?.metadata?.availableBytes,
    )

    /**
     * Checks storage for an execution still waiting to open, then opens it, or fails it and starts
     * any request parked behind it.
     */
    private suspend fun admitAndOpen(e: Exec) {
        // Cancellation is checked between steps so a cancelled worker does not go on to open
        // capture.
        currentCoroutineContext().ensureActive()
        // A stop or open may have happened while this operation waited in the queue.
        val admit = lock.withLock { current === e && e.phase == Phase.OPENING && !e.openIssued && !e.stopRequested }
        if (!admit) return
        // The same demand as storageDemand, sized for one or two tracks.
        val decision = StorageReserve.capture(reserve(), storageDemand(e.plan.audioEnabled), observe())
        currentCoroutineContext().ensureActive()
        lastStorage = StorageStatus("admission", e.executionId, null, decision, null)
        diagnostics.event(e.streamId, "storage_admission", storageFields(decision) + mapOf("executionId" to e.executionId))
        currentCoroutineContext().ensureActive()
        // issueOpen repeats its own checks under the lock.
        if (decision.ok) { issueOpen(e); return }

        var next: Pending? = null
        lock.withLock {
            // The decision was made outside the lock, so the state is checked again before
            // failing.
            if (current !== e || e.phase != Phase.OPENING || e.openIssued || e.stopRequested) return
            if (!failLocked(e, reasonOf(decision))) return
            finishLocked(e, clean = false)
            if (current === e) next = takePendingLocked()
        }
        next?.let(::begin)
    }

    /** Fails an execution that was not asked to stop; returns whether it was failed. */
    private fun failLive(e: Exec, reason: String): Boolean {
        var abort: Long? = null
        var next: Pending? = null
        var failed = false
        lock.withLock {
            // A stopping attempt is left to end as stopped rather than being turned into a
            // failure.
            if (e.stopRequested || !failLocked(e, reason)) return@withLock
            failed = true
            if (!e.openIssued) {
                finishLocked(e, clean = false)
                if (current === e) next = takePendingLocked()
            } else if (e.phase != Phase.ABORTING) {
                e.phase = Phase.ABORTING
                e.closeTimer?.cancel()
                abort = e.token
            }
        }
        abort?.let { platform.abort(it) }
        next?.let(::begin)
        return failed
    }

    /**
     * Checks storage right before an asset's bytes are written. Returns the reason when the asset
     * must stay staged, or null when it may be written.
     */
    private fun prewrite(op: WriteOp): String? {
        // Two decisions: capture admission decides whether recording may continue, and drain
        // decides whether this asset fits.
        val e = op.exec
        val policy = reserve()
        val observed = observe()
        val admission = StorageReserve.capture(policy, storageDemand(e.plan.audioEnabled), observed)
        val check = StorageReserve.drain(policy, op.byteCount, observed)
        lastStorage = StorageStatus("prewrite", e.executionId, op.asset.assetId, admission, check)
        // If capture is refused but drain passes, recording is stopped and the asset is still
        // written.
        if (!admission.ok && failLive(e, reasonOf(admission))) {
            if (e.indexFailure == null) e.indexFailure = reasonOf(admission)
            diagnostics.event(e.streamId, "storage_capture_stopped", storageFields(admission) + mapOf(
                "assetId" to op.asset.assetId))
        }
        if (check.ok) return null
        // The asset stays staged when there is no room to write it.
        diagnostics.event(e.streamId, "asset_retained_staged", storageFields(check) + mapOf(
            "assetId" to op.asset.assetId,
            "bytes" to op.byteCount,
            "reason" to reasonOf(check)))
        // The reason goes back to process, which fails the attempt and leaves the asset staged.
        return reasonOf(check)
    }

    // Runs only on the worker coroutine, one operation at a time in channel order.
    private suspend fun process(operation: IndexOp) {
        var inWrite = false
        try {
            when (operation) {
                is OpenOp -> {
                    // The stream row exists before admission can open capture.
                    index.openStream(operation.stream)
                    // Set only after openStream returns. If it throws, later writes see
                    // stream_missing and are dropped.
                    operation.exec.streamCommitted = true
                    currentCoroutineContext().ensureActive()
                    admitAndOpen(operation.exec)
                }
                is AdmitOp -> admitAndOpen(operation.exec)
                is WriteOp -> {
                    val e = operation.exec
                    val ready = when {
                        // A stream whose row was never written accepts no assets.
                        !e.streamCommitted -> "stream_missing"
                        // A part needs its track descriptor stored by an earlier init write of the
                        // same attempt.
                        operation.track == null && operation.asset.trackId !in e.frozenTracks -> "track_missing"
                        else -> null
                    }
                    if (ready != null) {
                        // Assets of a stream or track that is not in the index are dropped.
                        diagnostics.event(e.streamId, "asset_rejected", mapOf(
                            "assetId" to operation.asset.assetId, "reason" to ready,
                            "bytes" to operation.byteCount))
                        // The finally block still credits the write.
                        return
                    }
                    currentCoroutineContext().ensureActive()
                    // The descriptor is stored first, so the part writes that follow pass the
                    // track check.
                    operation.track?.let {
                        index.putTrack(it)
                        e.frozenTracks += it.trackId
                    }
                    // The asset is staged in the index before its bytes are written.
                    index.stage(operation.asset)
                    currentCoroutineContext().ensureActive()
                    // The asset stays in the index as staged and the attempt fails with the
                    // storage reason.
                    prewrite(operation)?.let { reason ->
                        if (e.indexFailure == null) e.indexFailure = reason
                        fail(e, reason)
                        return
                    }
                    currentCoroutineContext().ensureActive()
                    // Marks exceptions from the file write so they are classified as storage or
                    // write failures.
                    inWrite = true
                    // The bytes are still present: rejection never enqueues, and release runs only
                    // in the finally block after this.
                    writer.writeAtomically(operation.asset.relativePath, operation.bytes!!)
                    inWrite = false
                    currentCoroutineContext().ensureActive()
                    // Sealing comes after the bytes are on disk.
                    index.seal(operation.asset.copy(state = AssetState.SEALED))
                    diagnostics.event(e.streamId, operation.diagnosticName, operation.diagnosticFields)
                    currentCoroutineContext().ensureActive()
                    // A valid frame is reported only after its part is sealed.
                    operation.validFrameMs?.let { emitValidFrame(operation.exec, it) }
                }
                is EndOp -> {
                    // Timing evidence is finalised before the end marker is written.
                    finaliseEvidence(operation.exec, operation.endMs)
                    // A stored index or storage failure overrides a non-failed end.
                    val late = operation.exec.indexFailure
                    if (late != null && operation.status != StreamStatus.FAILED) {
                        // A late index failure turns an otherwise non-failed end into FAILED.
                        diagnostics.event(operation.exec.streamId,
                            "stream_end_overridden", mapOf(
                            "from" to operation.status.name, "fromReason" to operation.reason,
                            "reason" to late))
                        index.endStream(
                            operation.exec.streamId, StreamStatus.FAILED, operation.endMs, late)
                    } else {
                        index.endStream(
                            operation.exec.streamId, operation.status, operation.endMs, operation.reason)
                    }
                    // Only the last attempt of an execution reports it finished.
                    try {
                        if (!operation.exec.supersededAttempt) {
                            streamFinished(operation.exec.executionId, operation.exec.streamId)
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                    }
                }
                is InvalidateOp -> recordInvalidation(operation.exec, operation.recordedElapsedMs, atEnd = false)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Cancellation was rethrown above; every other exception is classified here.
            val e = operation.exec()
            val reason = when {
                // Searches the cause chain, so a wrapped storage error still counts as full.
                inWrite && cause.positively<StorageFullException>() -> "storage_full"
                inWrite -> "write_failed"
                cause.positively<IndexDatabaseFullException>() -> "index_failed:database_full"
                else -> "index_failed"
            }
            diagnostics.event(e.streamId, "index_failed", mapOf(
                "op" to operation::class.simpleName,
                "assetId" to (operation as? WriteOp)?.asset?.assetId,
                "reason" to reason,
                "first" to (e.indexFailure == null),
                "error" to (cause.message ?: cause::class.simpleName)))
            // A failed end marker does not fail the execution again.
            if (operation !is EndOp) {
                // Only the first reason is kept as the attempt's index failure.
                if (e.indexFailure == null) e.indexFailure = reason
                fail(e, reason)
            }
        } finally {
            // Every write is credited here, including early returns and failures.
            if (operation is WriteOp) release(operation)
        }
    }

    /**
     * Records the timing invalidation of an execution in the timing store, once. Returns whether
     * the invalidation is known to be durable.
     */
    private suspend fun recordInvalidation(e: Exec, recordedElapsedMs: Long, atEnd: Boolean): Boolean =
        if (e.invalidationDurable) true
        else try {
            // Throwing routes a missing stream row through the failure report below.
            if (!e.streamCommitted) throw IllegalStateException("stream_missing")
            timingFacts.invalidateStreamTiming(
                e.streamId, TimingUntrustedReason.ASSURANCE_RETRACTED, recordedElapsedMs)
            // Once durable, later calls return true without writing again.
            e.invalidationDurable = true
            diagnostics.event(e.streamId, "timing_invalidation_recorded", mapOf(
                "executionId" to e.executionId,
                "reason" to TimingUntrustedReason.ASSURANCE_RETRACTED.wire,
                "recordedElapsedMs" to recordedElapsedMs,
                "atEnd" to atEnd))
            true
        } catch (cancelled: CancellationException) {
            // Reported before cancellation propagates, since no later attempt will run.
            if (!e.invalidationDurable) sayVetoNotDurable(e, "write_cancelled", error = null)
            throw cancelled
        } catch (cause: Exception) {
            diagnostics.event(e.streamId, "timing_invalidation_failed", mapOf(
                "executionId" to e.executionId,
                "atEnd" to atEnd,
                "error" to (cause.message ?: cause::class.simpleName)))
            // At the end there is no later attempt, so the lost veto is reported now.
            if (atEnd) sayVetoNotDurable(e, "write_failed", error = cause.message ?: cause::class.simpleName)
            // Outside the end, false lets finaliseEvidence try again when the end marker is
            // processed.
            false
        }

    /**
     * Finishes the attempt's timing evidence right before its end marker: records a pending
     * invalidation, and finalises the timing only when the evidence was closed. A failed marker
     * write is reported, not thrown.
     */
    private suspend fun finaliseEvidence(e: Exec, endMs: Long) {
        // Without a stream row there is no timing to record.
        if (!e.streamCommitted) return
        // Both values are read under the recorder lock, since callbacks write them.
        val (retractedMs, closed) = lock.withLock { e.retractedAtMs to e.evidenceClosed }
        // A durable invalidation returns true at once; an unrecorded one leaves the timing
        // unfinalised.
        if (retractedMs != null && !recordInvalidation(e, retractedMs, atEnd = true)) {
            diagnostics.event(e.streamId, "timing_evidence_unfinalised", mapOf(
                "executionId" to e.executionId,
                "reason" to "invalidation_unrecorded"))
            return
        }
        // Evidence never closed, or reopened, leaves the timing unfinalised.
        if (!closed) {
            diagnostics.event(e.streamId, "timing_evidence_unfinalised", mapOf(
                "executionId" to e.executionId,
                "reason" to "closure_unconfirmed"))
            return
        }
        try {
            timingFacts.finaliseStreamTiming(e.streamId, endMs)
            diagnostics.event(e.streamId, "timing_evidence_finalised", mapOf(
                "executionId" to e.executionId, "invalid" to (retractedMs != null)))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            diagnostics.event(e.streamId, "timing_evidence_unfinalised", mapOf(
                "executionId" to e.executionId,
                "reason" to "marker_unrecorded",
                "error" to (cause.message ?: cause::class.simpleName)))
        }
    }

    // Sent only while the attempt is current, running, not failed, not stopping and still
    // permitted.
    private fun emitValidFrame(e: Exec, frameMs: Long) {
        lock.withLock {
            if (current !== e || e.phase != Phase.RUNNING || e.failure != null || e.stopRequested || !e.permit.isValid) return
            emitLocked(RecorderEvent.ValidFrame(e.executionId, time.now().bootId, frameMs, e.streamId, e.createdMs))
        }
    }

    // Every caller holds the recorder lock, so events are delivered under it.
    private fun emitLocked(event: RecorderEvent) {
        events(event)
    }

    // Used for requests that never began an attempt; streamFinished gets no stream id for them.
    private fun stoppedUnopenedLocked(executionId: Long) {
        emitLocked(RecorderEvent.Stopped(executionId))
        try {
            streamFinished(executionId, null)
        } catch (_: Exception) {
        }
    }

    // Walks at most 16 links of the cause chain. A StorageFullException wrapped in one other
    // exception matches at the second link; a chain that ends returns false.
    private inline fun <reified T : Throwable> Throwable.positively(): Boolean {
        var cursor: Throwable? = this
        repeat(16) {
            if (cursor is T) return true
            cursor = cursor?.cause ?: return false
        }
        return false
    }

    private fun mimeOf(plan: StreamPlan, kind: TrackKind): String = when (kind) {
        TrackKind.VIDEO -> plan.codec.mime
        TrackKind.AUDIO -> SegmentRecorder.AAC_MIME
    }

    private fun defaultDurationUs(plan: StreamPlan, kind: TrackKind): Long = when (kind) {
        // Integer division: at 30 fps this gives 33333 µs.
        TrackKind.VIDEO -> 1_000_000L / plan.spec.fps
        TrackKind.AUDIO -> SegmentRecorder.AAC_FRAME_US
    }

    // Folds any angle into 0 to 359, then rounds down to a multiple of 90. For example, -90
    // becomes 270 and 100 becomes 90.
    private fun normalizeRotation(degrees: Int): Int =
        ((degrees % 360) + 360) % 360 / 90 * 90

    // Stored as the stream row's plan payload, with the settings revision alongside.
    private fun planJson(plan: StreamPlan, settingsRevision: Long): String =
        buildJsonObject {
            put("codec", JsonPrimitive(plan.codec.name))
            put("encoder", JsonPrimitive(plan.encoderName))
            put("spec", JsonPrimitive(plan.spec.specKey))
            put("bitrateMode", JsonPrimitive(plan.bitrateMode.name))
            put("partTargetMs", JsonPrimitive(plan.partTargetMs))
            put("audioEnabled", JsonPrimitive(plan.audioEnabled))
            put("rotationHint", JsonPrimitive(plan.rotationHintDegrees))
            put("settingsRevision", JsonPrimitive(settingsRevision))
        }.toString()

    companion object {
        const val AAC_MIME = "audio/mp4a-latm"
        const val AAC_FRAME_US = 21_333L
        // Failure reasons reported by the recorder.
        const val FRAMES_STALLED = "frames_stalled"
        const val NO_FRAMES = "no_frames"
        const val INDEX_BACKLOG = "index_backlog"
        const val INDEX_BYTES_BACKLOG = "index_bytes_backlog"
        const val INDEX_DATABASE_FULL = "index_failed:database_full"
        const val INDEX_FAILED = "index_failed"
        const val INDEX_PAYLOAD_TOO_LARGE = "index_payload_too_large"
        const val MICROPHONE_UNAVAILABLE = "microphone_unavailable"
        const val AUDIO_START_FAILED = "audio_start_failed"
        const val AUDIO_NOT_CAPTURED = "audio_not_captured"
        const val WRITE_FAILED = "write_failed"
        const val STORAGE_FULL = "storage_full"
        const val STORAGE_UNAVAILABLE = "storage_unavailable"
        // The report of an undurable timing veto and its causes.
        const val VETO_NOT_DURABLE = "sensor_clock_veto_not_durable"
        // Same text as WRITE_FAILED, but used as a cause in the veto-loss report rather than as a
        // stream failure reason.
        const val VETO_WRITE_FAILED = "write_failed"
        const val VETO_WRITE_CANCELLED = "write_cancelled"
        const val VETO_QUEUE_CLOSED = "index_queue_closed"
        const val VETO_WORKER_ENDED = "index_worker_ended"
    }
}
