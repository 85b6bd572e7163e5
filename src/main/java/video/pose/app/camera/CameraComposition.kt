/*
 * Builds the single camera stack for a mount and routes recorder traffic through one ordered event
 * pump. Construction wires the interval journal, the command and preview authorizers, a primary
 * and a companion segment recorder, a paired driver behind a foreground gate, the coordinator and
 * the rider session and plan services, all sharing the trust publisher, the admission fence and
 * the committed-state sink. Recorder callbacks, pair-start requests and completions are queued on
 * one unlimited channel, and a coroutine in init drains it in send order. Events for paired
 * executions are offered to the paired driver first. The coordinator sees only events the paired
 * driver does not consume. The companion object keeps one instance per process and refuses a
 * second mount.
 */
package video.pose.app.camera

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import video.pose.app.album.RecordDestination
import video.pose.app.control.AdmissionFence
import video.pose.app.control.CameraTrustPublisher
import video.pose.app.control.DisabledCameraCommandAuthorizer
import video.pose.app.control.StageECamera
import video.pose.app.control.StageECameraAuthorizer
import video.pose.app.interval.RoomCameraCommandAuthorizer
import video.pose.app.interval.RoomCameraJournal
import video.pose.app.interval.RoomRiderPlanJournal
import video.pose.app.interval.RoomRiderSessionJournal
import video.pose.app.media.AndroidSha256
import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.media.StorageTypedMediaIndex
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.crypto.Crypto
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.CameraCoordinator
import video.pose.core.interval.CameraExecutionAdmission
import video.pose.core.interval.CameraRecorderDriver
import video.pose.core.interval.CameraSettings
import video.pose.core.interval.CameraTimeSource
import video.pose.core.interval.ClosePreview
import video.pose.core.interval.CommandIdFactory
import video.pose.core.interval.CommittedStateSink
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.IntervalTimeMapper
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandAuthorizer
import video.pose.core.interval.RecorderEvent
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.ReplicatingCameraJournal
import video.pose.core.interval.ReplicatingRiderPlanJournal
import video.pose.core.interval.RiderPlanService
import video.pose.core.interval.RiderSessionService
import video.pose.core.interval.RiderTimeSource
import video.pose.core.interval.SessionNonceFactory
import video.pose.core.interval.StreamPlanner
import video.pose.core.media.CaptureOpenRequest
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSink
import video.pose.core.media.DisplayWallClock
import video.pose.core.media.ImmutableAssetWriter
import video.pose.core.media.MediaDiagnostics
import video.pose.core.media.MediaScheduler
import video.pose.core.media.MediaStorageProbe
import video.pose.core.media.PairedRecorderDriver
import video.pose.core.media.ReceiverCapabilities
import video.pose.core.media.SegmentRecorder
import video.pose.core.media.SegmentRecorderConfig
import video.pose.core.media.StorageReservePolicy
import video.pose.core.media.StreamPlan
import video.pose.core.replication.StateObjectKey

/**
 * One camera composition per process mount: the interval journals, authorizers,
 * recorders and coordinator for a mount are created together and shared.
 */
class CameraComposition private constructor(
    val mount: OriginalsMount,
    ports: Ports
) {
    val startPreparation = ports.startPreparation
    val cameraTime = ports.cameraTime
    val deviceId = mount.deviceId
    /**
     * Unlimited capacity means trySend from recorder callbacks never suspends or drops for lack of
     * space; nothing shown closes this channel, so the pump in init is its only reader.
     */
    private val events = Channel<Any>(Channel.UNLIMITED)
    val committed = ports.committed
    /**
     * Shared by the journal's admission callback, the command authorizer, the preview authorizer
     * and both start gates, so trust changes reach all of them.
     */
    internal val trust = ports.trust
    /**
     * The same fence instance is handed to the journal and to RoomCameraCommandAuthorizer below,
     * tying journal admission to command authorization.
     */
    private val admissionFence = AdmissionFence()
    /**
     * Property initializers run in declaration order, so trust is already set when
     * trust::confirmsWithdrawal is bound here; each admitted entry triggers trust.republish().
     */
    internal val journal = RoomCameraJournal(
        mount.db,
        deviceId,
        admitted = { trust.republish() },
        fence = admissionFence,
        confirmWithdrawal = trust::confirmsWithdrawal
    )
    /**
     * A Stage E whose cameraId differs from the mount's device id fails construction, so obtain
     * stores no instance.
     */
    internal val stageE = ports.stageE?.also { check(it.cameraId == mount.deviceId) { "Stage E belongs to another identity" } }
    /**
     * Primary recorder. Its stream ids come from the screen engine when one is present, with
     * ports.streamIds as the engine's fallback, and from ports.streamIds directly otherwise.
     */
    val recorder: SegmentRecorder = SegmentRecorder(
        cameraId = deviceId,
        platform = ports.capture,
        writer = ports.writer,
        sha256 = AndroidSha256(),
        index = StorageTypedMediaIndex(mount.index),
        storage = ports.storage,
        indexScope = ports.scope,
        time = ports.cameraTime,
        scheduler = ports.scheduler,
        streamIdFactory = { execution ->
            ports.screen?.streamId(execution) { ports.streamIds(execution) } ?: ports.streamIds(execution)
        },
        events = { event ->
            if (pairOwns(event.executionId)) {
                // Executions the paired driver owns are wrapped as non-companion ChildEvents, so
                // the pump lets paired.onEvent see them before the facade or coordinator does.
                events.trySend(ChildEvent(event, false))
            } else {
                // Unpaired events reach the facade synchronously here, and the coordinator later,
                // in queue order, on the pump.
                ports.onRecorderEvent(event)
                events.trySend(event)
            }
        },
        diagnostics = ports.mediaDiagnostics,
        audioPermitted = ports.audioPermitted,
        reserve = ports.reserve,
        streamFinished = { executionId, _ ->
            // Completion is handled on the event pump, after the events queued before it.
            events.trySend(Finished(executionId))
        },
        displayWallClock = ports.displayWallClock,
        timingFacts = mount.timingFacts,
        vetoNotDurable = { line ->
            try {
                Log.w("posevideo", line)
            } catch (_: Throwable) {
                // Logging failures are ignored.
            }
        }
    )
    /**
     * Companion recorder with a fixed 10 s roll and 3 s stop tail. Its platform adapter looks up
     * ports.screen's companionPlatform on every call, so it follows whatever the engine currently
     * holds. Its stream id requires a screen engine and a pair lease, or it throws. Every event it
     * emits is queued as a companion ChildEvent.
     */
    private val companionRecorder = SegmentRecorder(
        cameraId = deviceId,
        platform = object : CapturePlatform {
            // Engine, lease and platform are read once per open, so the close callback below
            // reports to the lease that was current when this capture opened.
            override fun open(r: CaptureOpenRequest) {
                val engine = ports.screen
                val lease = engine?.lease
                val platform = engine?.companionPlatform
                // A missing platform, a missing lease or a lease that is stopping all take the
                // refusal path.
                if (platform == null || lease == null || lease.stopping) {
                    // No prepared pair camera: fail and close through the
                    // request's own sink.
                    r.sink.onFailed(r.token, "pair_camera_not_prepared")
                    r.sink.onClosed(r.token, false)
                } else {
                    // Kotlin interface delegation forwards every sink callback to the request's
                    // sink; only onClosed is intercepted, and it notifies the original sink before
                    // telling the engine that the companion closed.
                    platform.open(r.copy(sink = object : CaptureSink by r.sink {
                        override fun onClosed(token: Long, clean: Boolean) {
                            r.sink.onClosed(token, clean)
                            engine?.companionClosed(lease, clean)
                        }
                    }))
                }
            }

            // close, abort and requestSyncFrame do nothing when there is no screen engine or
            // companion platform.
            override fun close(token: Long) {
                ports.screen?.companionPlatform?.close(token)
            }

            override fun abort(token: Long) {
                ports.screen?.companionPlatform?.abort(token)
            }

            override fun requestSyncFrame(token: Long) {
                ports.screen?.companionPlatform?.requestSyncFrame(token)
            }

            // Reports false, meaning bitrate not changed, when no companion platform exists.
            override fun setVideoBitrate(token: Long, bps: Int): Boolean =
                ports.screen?.companionPlatform?.setVideoBitrate(token, bps) == true

            // A null platform makes the comparison null != false, which is true, so an absent
            // companion counts as idle.
            override fun isIdle(): Boolean =
                ports.screen?.companionPlatform?.isIdle() != false
        },
        writer = ports.writer,
        sha256 = AndroidSha256(),
        index = StorageTypedMediaIndex(mount.index),
        storage = ports.storage,
        indexScope = ports.scope,
        time = ports.cameraTime,
        scheduler = ports.scheduler,
        streamIdFactory = { execution ->
            checkNotNull(ports.screen).streamId(execution) { error("pair lease missing") }
        },
        events = { events.trySend(ChildEvent(it, true)) },
        diagnostics = ports.mediaDiagnostics,
        config = SegmentRecorderConfig(rollMs = 10_000L, stopTailMs = 3_000L),
        reserve = ports.reserve,
        streamFinished = { execution, _ -> events.trySend(Finished(execution)) },
        displayWallClock = ports.displayWallClock,
        timingFacts = mount.timingFacts
    )
    /**
     * Assigned in paired's also block, after both recorders exist. Primary-recorder callbacks that
     * read it earlier see null, and pairOwns then returns false. Volatile makes the assignment
     * visible to callback threads.
     */
    @Volatile
    private var pairedOrNull: PairedRecorderDriver? = null
    /**
     * Joins the primary and companion recorders. Its failure callback ends the screen engine
     * unsuccessfully. bind queues a PairStart rather than binding inline, so binding the output
     * group runs on the pump in order with the other events.
     */
    private val paired = PairedRecorderDriver(
        primary = recorder,
        camera = companionRecorder,
        companionSelection = { permit -> ports.screen?.companionSelection(permit) },
        events = { event ->
            // The facade hears the event synchronously; the coordinator hears
            // it on the event pump.
            ports.onRecorderEvent(event)
            events.trySend(event)
        },
        failed = { ports.screen?.finished(false) },
        bind = { execution, permit, start -> events.trySend(PairStart(execution, permit, start)) }
    ).also { pairedOrNull = it }
    /**
     * The coordinator drives this gated wrapper, possibly wrapped again by observeDriver, never
     * the paired driver directly.
     */
    val driver = ports.observeDriver(
        ForegroundGatedRecorderDriver(
            delegate = paired,
            gate = ports.foreground,
            startPreparation = ports.startPreparation,
            scope = ports.scope,
            refused = { executionId, reason ->
                try {
                    // Runs in try/finally so the failure and completion below are queued even if
                    // the refusal callback throws.
                    ports.onStartRefused(executionId, reason)
                } finally {
                    // Failed is queued before Finished, so the coordinator hears the refusal
                    // before paired.onFinished and executionFinished run for that execution.
                    events.trySend(RecorderEvent.Failed(executionId, reason))
                    events.trySend(Finished(executionId))
                }
            }
        )
    )
    /**
     * With no Stage E the authorizer is still wrapped through DisabledCameraCommandAuthorizer, and the
     * journal the coordinator writes is the Stage E wrapper when present.
     */
    val coordinator = CameraCoordinator(
        cameraId = deviceId,
        // Stage E may wrap the journal; committed state is replicated from it.
        journal = ReplicatingCameraJournal(
            stageE?.journal(journal) ?: journal, deviceId, committed
        ),
        authorizer = RoomCameraCommandAuthorizer(
            deviceId,
            mount.record.keyPair.publicSpki,
            mount.db.trustedPeerDao(),
            trust,
            admissionFence
        ).let { authorizer ->
            stageE?.let { StageECameraAuthorizer(it, authorizer) } ?: DisabledCameraCommandAuthorizer(authorizer)
        },
        time = ports.cameraTime,
        mapper = ports.timeMapper,
        recorder = driver,
        settingsHistory = journal,
        planner = ports.planner ?: object : StreamPlanner {
            // Used only when ports.planner is null; each plan then comes from ports.planFor.
            override fun planFor(settings: CameraSettings): StreamPlan = ports.planFor(settings)
        },
        executionAdmission = ports.executionAdmission,
        startBarrier = ports.startBarrier,
        diagnostics = { event, fields ->
            ports.mediaDiagnostics.event("", event, fields)
        },
        microphonePermitted = ports.audioPermitted,
        previewAuthorizer = object : PreviewCommandAuthorizer {
            // Rejects in-process deliveries, commands for another camera and commands whose issuer
            // is not the authenticated sender. ClosePreview is then checked against the
            // transport-peer record and terminal permission. Every other preview command needs a
            // new-work peer record and new-work permission.
            override suspend fun authorize(command: PreviewCommand, delivery: AuthenticatedDelivery): Boolean =
                delivery.route != DeliveryRoute.IN_PROCESS
                    && command.cameraId == deviceId
                    && command.issuerDeviceId == delivery.authenticatedDeviceId
                    && if (command is ClosePreview) {
                        // Closing uses a separate peer lookup and permission from opening, so the
                        // two can be granted independently.
                        mount.db.trustedPeerDao()
                            .transportPeer(command.issuerDeviceId) != null
                            && trust.terminalAllowed(command.issuerDeviceId)
                    } else {
                        mount.db.trustedPeerDao()
                            .newWorkPeer(command.issuerDeviceId) != null
                            && trust.newWorkAllowed(command.issuerDeviceId)
                    }
        },
        startGate = { interval ->
            trust.startRefusal(interval)
                ?: stageE?.startGate?.invoke(interval)
        },
        previewStartGate = trust::previewStartRefusal
    )
    /**
     * Each session nonce is 16 fresh random bytes from Crypto.randomBytes.
     */
    val sessions = RiderSessionService(
        ownerDeviceId = deviceId,
        journal = RoomRiderSessionJournal(
            mount.db,
            deviceId,
            mount.record.keyPair.publicSpki
        ),
        nonce = SessionNonceFactory { Crypto.randomBytes(16) },
        ids = ports.commandIds,
        issuerKey = mount.record.keyPair,
        receiver = ports.receiver
    )
    /**
     * Like the camera journal, committed rider-plan state is reported to the same committed sink.
     */
    val riders = RiderPlanService(
        riderDeviceId = deviceId,
        journal = ReplicatingRiderPlanJournal(
            RoomRiderPlanJournal(
                mount.db,
                deviceId,
                mount.record.keyPair.publicSpki,
                selectedChannel = ports.selectedChannel,
                selectedDestination = ports.selectedDestination
            ),
            deviceId,
            committed
        ),
        time = ports.riderTime,
        ids = ports.commandIds,
        issuerKey = mount.record.keyPair
    )

    // Single event pump: events are handled in order, and a failure while
    // handling a recorder event is reported through onPumpError.
    init {
        // One coroutine on ports.scope, by default a SupervisorJob on Dispatchers.IO, so messages
        // are handled one at a time in the order they were sent.
        ports.scope.launch {
            // The loop only ends if the channel closes or the scope is cancelled.
            for (message in events) when (message) {
                is ChildEvent -> if (!paired.onEvent(message.event, message.companion)) {
                    // paired.onEvent returning false means it did not consume the event, so the
                    // facade and coordinator receive it here.
                    ports.onRecorderEvent(message.event)
                    try {
                        coordinator.onRecorderEvent(message.event)
                    } catch (error: Throwable) {
                        // Coordinator failures are reported, and the loop moves on to the next
                        // message.
                        ports.onPumpError(message.event, error)
                    }
                }
                is Finished -> {
                    // The paired driver releases the execution before the external completion
                    // callback runs.
                    paired.onFinished(message.executionId)
                    ports.executionFinished(message.executionId)
                }
                is PairStart -> {
                    try {
                        // The boot id and elapsed time of this reading become the output group's
                        // time origin.
                        val now = ports.cameraTime.now()
                        // A missing screen engine throws here and takes the catch path below.
                        val engine = checkNotNull(ports.screen)
                        val group = engine.outputGroup(
                            execution = message.execution,
                            camera = deviceId,
                            boot = now.bootId,
                            origin = now.elapsedMs,
                            sound = message.permit.selection.plan.audioEnabled
                        )
                        // An invalid permit or a refused binding requests a stop instead of
                        // leaving the pair running unbound. bindOutputGroup is called only when
                        // the permit is valid.
                        if (!(message.permit.isValid && coordinator.bindOutputGroup(group))) {
                            paired.requestStop(message.execution)
                        }
                    } catch (_: Exception) {
                        // Any exception during binding stops the execution and ends the screen
                        // engine unsuccessfully.
                        paired.requestStop(message.execution)
                        ports.screen?.finished(false)
                    }
                    // Runs after the try ends normally or through an Exception, so the pair's
                    // start callback is invoked on success and after a stop has been requested
                    // alike.
                    message.start()
                }
                else -> when (val event = message as RecorderEvent) {
                    else -> {
                        // Every other sender queues a RecorderEvent, which is what this cast
                        // expects.
                        try {
                            coordinator.onRecorderEvent(event)
                        } catch (error: CancellationException) {
                            // Rethrown so that cancelling the scope ends the pump instead of being
                            // reported as a pump error.
                            throw error
                        } catch (error: Throwable) {
                            ports.onPumpError(event, error)
                        }
                    }
                }
            }
        }
    }

    private class Finished(val executionId: Long)
    private class ChildEvent(val event: RecorderEvent, val companion: Boolean)
    private class PairStart(
        val execution: Long,
        val permit: RecorderStartPermit,
        val start: () -> Unit
    )
    /**
     * False until paired is assigned and for executions the paired driver does not own.
     */
    private fun pairOwns(execution: Long) = pairedOrNull?.owns(execution) == true
    /**
     * Dependency bundle for the composition. The constructor is internal to the module, and most
     * hooks default to no-ops.
     */
    class Ports internal constructor(
        val capture: CapturePlatform,
        val planFor: (CameraSettings) -> StreamPlan,
        val writer: ImmutableAssetWriter,
        val storage: MediaStorageProbe,
        val reserve: () -> StorageReservePolicy = { StorageReservePolicy() },
        val cameraTime: CameraTimeSource,
        val riderTime: RiderTimeSource,
        val timeMapper: IntervalTimeMapper,
        val foreground: CaptureForegroundGate,
        val audioPermitted: () -> Boolean,
        val scheduler: MediaScheduler,
        val streamIds: (executionId: Long) -> String,
        val commandIds: CommandIdFactory,
        val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        val mediaDiagnostics: MediaDiagnostics = MediaDiagnostics.NONE,
        val observeDriver: (CameraRecorderDriver) -> CameraRecorderDriver = { it },
        val onRecorderEvent: (RecorderEvent) -> Unit = { _ -> },
        val onStartRefused: (Long, String) -> Unit = { _, _ -> },
        val onPumpError: (RecorderEvent, Throwable) -> Unit = { _, _ -> },
        val executionFinished: (executionId: Long) -> Unit = { _ -> },
        val committed: CommittedStateSink = object : CommittedStateSink {
            // The default sink discards committed keys.
            override fun committed(keys: Collection<StateObjectKey>) {}
        },
        val startPreparation: CaptureStartPreparation? = null,
        val executionAdmission: CameraExecutionAdmission? = null,
        val startBarrier: () -> Boolean = { false },
        val planner: StreamPlanner? = null,
        val receiver: suspend () -> ReceiverCapabilities? = { null },
        val displayWallClock: DisplayWallClock = DisplayWallClock {
            // The default display clock is the system wall clock in milliseconds.
            System.currentTimeMillis()
        },
        internal val stageE: StageECamera? = null,
        internal val trust: CameraTrustPublisher,
        val selectedChannel: () -> String? = { null },
        val selectedDestination: (String?) -> RecordDestination =
            { RecordDestination() },
        internal val screen: ScreenCaptureEngine? = null
    )

    companion object {
        // Guards every read and write of instance.
        private val lock = Any()
        private var instance: CameraComposition? = null

        // Returns the existing composition when it was built for this same mount object (identity
        // comparison) and throws for any other mount. The ports factory is only invoked when a
        // composition must be created. If construction throws, instance stays null.
        fun obtain(mount: OriginalsMount, ports: () -> Ports): CameraComposition =
            synchronized(lock) {
                instance?.also {
                    check(it.mount === mount) {
                        "a camera composition already exists for another mount"
                    }
                } ?: CameraComposition(mount, ports()).also { instance = it }
            }

        // Never creates a composition; returns null when none has been obtained.
        fun existing(): CameraComposition? = synchronized(lock) { instance }

        // Only drops the reference. The old composition's pump and scope are not cancelled here.
        internal fun closeForTest() {
            synchronized(lock) { instance = null }
        }
    }
}
