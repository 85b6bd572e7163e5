package video.pose.app.rider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.BuildConfig
import video.pose.app.camera.CaptureController
import video.pose.app.control.ProductionControlBindings
import video.pose.app.ui.t
import video.pose.core.interval.CameraState
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.CommandIdFactory
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.CreatePlanResult
import video.pose.core.interval.IntervalEndReason
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderIntervalDispatcher
import video.pose.core.interval.RiderPlanRecord
import video.pose.core.interval.RiderSessionRecord
import video.pose.core.interval.RiderSessionService
import video.pose.core.interval.RiderTimeSource
import video.pose.core.interval.RunKey
import video.pose.core.interval.RunPlan
import video.pose.core.interval.ShortCountdown
import video.pose.core.interval.TimeAnchor
import video.pose.core.interval.V2Json
import video.pose.core.interval.V2StateIds
import video.pose.core.interval.V2StateKinds
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.ReplayRun
import video.pose.core.projection.RiderCameraEvidence
import video.pose.core.projection.RiderClipEvidence
import video.pose.core.projection.RiderProjection
import video.pose.core.projection.RiderProjectionTime
import video.pose.core.projection.RiderTargetPhase
import video.pose.core.projection.RiderViewPhase
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey

/**
 * The rider's session and run controller: the chosen camera phones get one session (OPEN on
 * choice, CLOSE on [close]), BEGIN and END travel through the [dispatcher], and [view] is rebuilt
 * from the session and plan this controller holds and the camera results replicated to this phone
 * ([stateOf] reads one replicated state object, the camera's or this phone's own); the run's phase is
 * [RiderProjection]'s over those results and the rider album's evidence of the run's clips ([clips]).
 */
class RiderControl(
    private val deviceId: String,
    internal val dispatcher: RiderIntervalDispatcher,
    private val stateOf: suspend (StateObjectKey) -> StateObject?,
    private val time: RiderTimeSource,
    private val ids: CommandIdFactory,
    private val scope: CoroutineScope,
    /** The paired camera phones that can take work now (this phone included when it can record). */
    private val candidates: () -> List<Camera>,
    /** The settings' countdown and maximum duration for a new run, in seconds. */
    private val countdownSeconds: () -> Int,
    private val maxDurationSeconds: () -> Int,
    /** The pairing exchange of a camera, null when it is not paired; replay selections carry it. */
    private val exchange: suspend (String) -> String?,
    /** A camera that takes no new work (pairing retiring, access withdrawn). */
    private val blocked: (String) -> Boolean = { false },
    /** Emits whenever replicated camera state or the candidates change. */
    changes: Flow<Unit>? = null,
) {
    enum class Session { OPENING, OPEN, REFUSED, CLOSING, CLOSED }
    enum class Ack { SENT, CAMERA_ACCEPTED, CAMERA_REFUSED }
    enum class Refusal { NOTHING_TO_DO, RUN_UNRESOLVED, NOT_ALLOWED }
    enum class CameraRefused { STORAGE_FULL, OTHER }
    enum class CameraReason { STORAGE_FULL, OTHER }

    data class Camera(val id: String, val name: String, val acceptsFrustum: Boolean, val offlineOnly: Boolean = false)

    data class Acks(val open: Ack? = null, val close: Ack? = null, val begin: Ack? = null, val end: Ack? = null)

    /** The run's start on the rider's clock and, once the camera has mapped it, on the camera's. */
    data class Timing(
        val riderBoot: String,
        val startsAtElapsedMs: Long,
        val cameraBoot: String?,
        val cameraStartsAtElapsedMs: Long?,
        val cameraUncertaintyMs: Long?,
    )

    data class Target(
        val phase: RiderTargetPhase,
        val accepted: Boolean,
        val observedFrame: Boolean,
        val terminal: IntervalStatus?,
        val refusal: CameraRefused?,
        val endReason: IntervalEndReason?,
        val failure: CameraReason?,
        val timing: Timing?,
    )

    /** A run given up while its targets were still owed a result. */
    data class GivenUp(val record: RiderPlanRecord, val sessionClosed: Boolean)

    data class View(
        val valid: Boolean = true,
        val restartRequired: Boolean = false,
        val cameras: List<Camera> = emptyList(),
        /** The camera the screen is about; empty while none is chosen. */
        val selected: String = "",
        val selectedCameraIds: Set<String> = emptySet(),
        val sessionId: String? = null,
        val session: Session? = null,
        val sessionRetired: Boolean = false,
        val acks: Acks = Acks(),
        val opens: Map<String, Ack> = emptyMap(),
        val presses: Long = 0L,
        val run: RunKey? = null,
        val targets: Map<String, Target> = emptyMap(),
        val phase: RiderViewPhase? = null,
        val targetPhase: RiderTargetPhase? = null,
        val accepted: Boolean = false,
        val observedFrame: Boolean = false,
        val frameFresh: Boolean = false,
        val terminal: IntervalStatus? = null,
        val cameraRefused: CameraRefused? = null,
        val endReason: IntervalEndReason? = null,
        val timing: Timing? = null,
        val countdownRemainingMs: Long? = null,
        val maxRemainingMs: Long? = null,
        val runActive: Boolean = false,
        val endRequested: Boolean = false,
        val canRetryEnd: Boolean = false,
        val runUnresolved: Boolean = false,
        val outstanding: Boolean = false,
        val canOpen: Boolean = false,
        val canClose: Boolean = false,
        val canBegin: Boolean = false,
        val canEnd: Boolean = false,
        val canReplay: Boolean = false,
        val refusal: Refusal? = null,
        val notice: String? = null,
        val status: String = "",
        val resultRoute: String? = null,
    )

    private val _view = MutableStateFlow(View())
    val view: StateFlow<View> get() = _view

    /** The control bindings the camera activity poll reads (the rider clock, camera battery); AppGraph sets them. */
    internal lateinit var bindings: ProductionControlBindings
    /** The rider album's evidence of a run's clips by target camera, and the walk of its run list again that lets
     *  [clips] learn of the clips an ended run's cameras put on the server; AppGraph sets them. */
    internal var clips: suspend (RunPlan) -> Map<String, RiderClipEvidence> = { emptyMap() }
    internal var refreshClips: suspend () -> Unit = {}
    /** The last activity sample per target camera. */
    internal val activitySamples = MutableStateFlow<Map<String, CameraActivitySample>>(emptyMap())

    internal var session: RiderSessionRecord? = null
    internal var plan: RiderPlanRecord? = null
    internal var selectedCameraIds: Set<String> = emptySet()
    internal var selected: String? = null
    internal var scanDone = false
    private var presses = 0L
    private var refusal: Refusal? = null
    private var notice: String? = null
    private var givenUp: GivenUp? = null
    private var clockRecovery = false
    private var ticker: Job? = null
    private var clipPoll: Job? = null
    private val lock = Mutex()
    // Exit leases (the app's exit): while one is held no run is opened or begun.
    private val exitLeases = HashSet<Long>()
    private var nextExitLease = 0L

    init {
        if (changes != null) scope.launch { changes.collect { recompute() } }
        scope.launch { recompute() }
    }

    // ── presses ────────────────────────────────────────────────────────────────────────────

    fun open(): Job = press {
        if (exitLeases.isNotEmpty()) return@press refuse(Refusal.NOT_ALLOWED, t("The app is closing.", "应用正在退出。"))
        val targets = selectedCameraIds
        if (targets.isEmpty()) return@press refuse(Refusal.NOTHING_TO_DO, t("Choose a camera phone first.", "请先选择相机手机。"))
        val current = session
        if (current != null && !current.closed) dispatcher.dispatch(current.openIntents)
        else session = dispatcher.openSession(targets).first
    }

    fun close(): Job = press { close(null as String?) }

    fun begin(): Job = beginScreen {}

    /** Begins a run on the chosen cameras; [bind] gets the run's key before its BEGIN goes out (a screen
     *  capture binds its lease to it, so this phone's capture takes the run up as the screen's). */
    fun beginScreen(bind: (RunKey) -> Unit): Job = press {
        if (exitLeases.isNotEmpty()) return@press refuse(Refusal.NOT_ALLOWED, t("The app is closing.", "应用正在退出。"))
        val targets = selectedCameraIds.filterTo(HashSet()) { !newWorkBlocked(it) }
        if (targets.isEmpty()) return@press refuse(Refusal.NOTHING_TO_DO, t("Choose a camera phone first.", "请先选择相机手机。"))
        if (plan?.let { active(it.plan) || unsettledTargets(it).isNotEmpty() } == true) {
            return@press refuse(Refusal.RUN_UNRESOLVED, t("The last run isn't settled yet.", "上一次录制尚未结束。"))
        }
        val current = session?.takeIf { !it.closed && it.targets.containsAll(targets) }
            ?: dispatcher.openSession(targets).first.also { session = it }
        val seen = targets.associateWith { revisionOf(it) }
        val countdown = (labCountdownSelected ?: countdownSeconds())
            .coerceIn(if (targets == setOf(deviceId)) SELF_COUNTDOWN_RANGE else MULTI_COUNTDOWN_RANGE)
        val runId = ids.create()
        bind(RunKey(current.sessionId, runId))
        when (val result = dispatcher.begin(current.sessionId, runId, targets, seen, countdown, mintedMaxDuration(targets))) {
            is RiderIntervalDispatcher.BeginResult.Refused ->
                refuse(Refusal.NOT_ALLOWED, t("This run can't be started ({reason}).", "无法开始录制（{reason}）。", "reason" to result.reason))
            is RiderIntervalDispatcher.BeginResult.Planned -> {
                plan = when (val created = result.result) {
                    is CreatePlanResult.Created -> created.record
                    is CreatePlanResult.ExistingActive -> created.record
                    is CreatePlanResult.ClockRecoveryNeeded -> created.record
                }
                clockRecovery = result.result is CreatePlanResult.ClockRecoveryNeeded
                givenUp = null
            }
        }
    }

    suspend fun beginExit(): Long = lock.withLock { (++nextExitLease).also { exitLeases += it } }

    suspend fun endExit(token: Long) { lock.withLock { exitLeases -= token } }

    fun end(): Job = press {
        val current = plan ?: return@press refuse(Refusal.NOTHING_TO_DO, t("Nothing is recording.", "没有正在进行的录制。"))
        if (current.plan.earlyEnd == null) plan = dispatcher.end(current.plan.key).first
        else dispatcher.dispatch(RiderIntervalDispatcher.endIntents(current))
    }

    /** Ends [run] as [end] does, while it is still this controller's run. */
    fun endScreen(run: RunKey): Job = press {
        val current = plan?.takeIf { it.plan.key == run } ?: return@press
        if (current.plan.earlyEnd == null) plan = dispatcher.end(run).first
        else dispatcher.dispatch(RiderIntervalDispatcher.endIntents(current))
    }

    /** Whether this controller's run is active with this phone among its cameras. */
    fun liveOnThisPhone(): Boolean = plan?.plan?.let { active(it) && deviceId in it.targetCameraIds } == true

    /** Adds the camera to the choice (OPEN to it) or takes it out (its queued OPEN withdrawn). */
    fun toggleChoice(camera: String): Job = press(counted = false) {
        if (camera in selectedCameraIds) choose(selectedCameraIds - camera)
        else choose(selectedCameraIds + camera)
        if (camera in selectedCameraIds) selected = camera
    }

    fun toggle(camera: String): Job = toggleChoice(camera)

    /** Makes this camera the only one chosen. */
    fun choose(camera: String): Job = press(counted = false) {
        choose(setOf(camera))
        selected = camera
    }

    fun select(camera: String): Job = choose(camera)

    suspend fun computed(): View {
        recompute()
        return _view.value
    }

    suspend fun recompute() = lock.withLock { publish() }

    fun riderNow(): TimeAnchor = time.now()

    /** The current run on [camera] (the selected camera by default) to replay, once that camera
     *  observed a frame of it; null without such a run or without the camera's exchange. */
    internal suspend fun replaySelection(camera: String? = null): IndexedPlaybackSelection? {
        val target = camera ?: selected ?: return null
        return replaySelections().firstOrNull { it.run.owner == target }
    }

    /** One selection per camera of the current run that observed a frame of it. */
    internal suspend fun replaySelections(): List<IndexedPlaybackSelection> = lock.withLock {
        val record = plan ?: return@withLock emptyList()
        record.plan.targetCameraIds.filter { target(record, it).observedFrame }.mapNotNull { camera ->
            exchange(camera)?.let { IndexedPlaybackSelection(ReplayRun(camera, record.plan.key), it) }
        }
    }

    /** The current run on [camera] to hand its preview over to, with the camera execution that records it;
     *  null before the camera's replicated run carries a segment, or without the camera's exchange. */
    internal suspend fun previewRun(camera: String): Pair<IndexedPlaybackSelection, Long>? = lock.withLock {
        val record = plan?.takeIf { camera in it.plan.targetCameraIds } ?: return@withLock null
        val execution = stateOf(StateObjectKey(camera, V2StateKinds.INTERVAL_EXECUTION, V2StateIds.run(record.plan.key)))
            ?.let { V2Json.strict.decodeFromString(IntervalExecution.serializer(), it.content) }
        val recording = execution?.segments?.lastOrNull()?.executionId ?: return@withLock null
        exchange(camera)?.let { IndexedPlaybackSelection(ReplayRun(camera, record.plan.key), it) to recording }
    }

    /** The camera a preview opens on (the chosen one unless named) and its last seen revision. */
    suspend fun previewContext(camera: String? = null): Pair<String, Long>? {
        val target = camera ?: selected ?: return null
        return target to revisionOf(target)
    }

    // ── the members RiderControlClose and BeginRunResult use ──────────────────────────────

    internal fun refuse(why: Refusal, text: String) {
        refusal = why
        notice = text
    }

    internal fun remember(given: GivenUp) {
        givenUp = given
    }

    internal fun readyCameras(): List<Camera> = candidates()

    internal fun newWorkBlocked(camera: String): Boolean = blocked(camera)

    /** A run is active until it was ended early or its planned end has passed on this boot. */
    internal fun active(plan: RunPlan): Boolean {
        if (plan.earlyEnd != null) return false
        val now = time.now()
        return now.bootId != plan.created.bootId || now.elapsedMs < plan.plannedEnd.elapsedMs
    }

    /** The targets of the run whose camera has not yet reported a settled result. */
    internal suspend fun unsettledTargets(record: RiderPlanRecord): Set<String> =
        record.plan.targetCameraIds.filterTo(HashSet()) { camera ->
            val target = target(record, camera)
            target.terminal == null && target.refusal == null
        }

    internal fun mintedMaxDuration(targets: Set<String>): Int =
        (labMaxDurationSelected ?: maxDurationSeconds())
            .coerceIn(if (targets == setOf(deviceId)) PLAN_DURATION_RANGE else MULTI_DURATION_RANGE)

    // ── internals ─────────────────────────────────────────────────────────────────────────

    private fun press(counted: Boolean = true, action: suspend () -> Unit): Job = scope.launch {
        lock.withLock {
            if (counted) presses++
            refusal = null
            notice = null
            try {
                action()
            } finally {
                publish()
            }
        }
    }

    /** Reconciles the session with a new choice: the open session is extended or replaced. */
    private suspend fun choose(targets: Set<String>) {
        if (plan?.let { active(it.plan) } == true) {
            return refuse(Refusal.RUN_UNRESOLVED, t("Stop the recording before changing cameras.", "更换相机前请先停止录制。"))
        }
        (selectedCameraIds - targets).forEach { dispatcher.withdrawQueued(it) }
        selectedCameraIds = targets
        if (selected !in targets) selected = targets.sorted().firstOrNull()
        val current = session?.takeIf { !it.closed }
        if (current != null && current.targets == targets) return
        if (current != null && targets.containsAll(current.targets) && targets.size == current.targets.size + 1) {
            val extension = dispatcher.extendSession(current, (targets - current.targets).single())
            if (extension is RiderSessionService.Extension.Extended) {
                session = extension.record
                return
            }
        }
        if (current != null) session = dispatcher.closeSession(current.sessionId).first
        if (targets.isNotEmpty()) session = dispatcher.openSession(targets).first
    }

    private suspend fun revisionOf(camera: String): Long =
        stateOf(StateObjectKey(camera, V2StateKinds.CAMERA_STATE, camera))
            ?.let { runCatching { V2Json.strict.decodeFromString(CameraState.serializer(), it.content).revision }.getOrNull() }
            ?: 0L

    private suspend fun result(intent: RiderDeliveryIntent): CommandRecord? =
        stateOf(V2StateIds.commandResultKey(intent.targetCameraId, intent.commandKey))
            ?.let { V2Json.strict.decodeFromString(CommandRecord.serializer(), it.content) }

    private suspend fun ack(intent: RiderDeliveryIntent): Ack = when (result(intent)?.result?.disposition) {
        CommandDisposition.ACCEPTED -> Ack.CAMERA_ACCEPTED
        CommandDisposition.REFUSED -> Ack.CAMERA_REFUSED
        else -> Ack.SENT
    }

    private fun combined(acks: Collection<Ack>): Ack? = when {
        acks.isEmpty() -> null
        Ack.CAMERA_REFUSED in acks -> Ack.CAMERA_REFUSED
        acks.all { it == Ack.CAMERA_ACCEPTED } -> Ack.CAMERA_ACCEPTED
        else -> Ack.SENT
    }

    /** What the camera replicated of the run: its answer to BEGIN, its execution and its state. */
    private suspend fun evidence(record: RiderPlanRecord, camera: String) = RiderCameraEvidence(
        RiderIntervalDispatcher.beginIntents(record).firstOrNull { it.targetCameraId == camera }?.let { result(it) },
        stateOf(StateObjectKey(camera, V2StateKinds.INTERVAL_EXECUTION, V2StateIds.run(record.plan.key)))
            ?.let { V2Json.strict.decodeFromString(IntervalExecution.serializer(), it.content) },
        stateOf(StateObjectKey(camera, V2StateKinds.CAMERA_STATE, camera))
            ?.let { runCatching { V2Json.strict.decodeFromString(CameraState.serializer(), it.content) }.getOrNull() },
    )

    private suspend fun target(record: RiderPlanRecord, camera: String, replicated: RiderCameraEvidence? = null): Target {
        val plan = record.plan
        val evidence = replicated ?: evidence(record, camera)
        val answer = evidence.beginResult?.result
        val execution = evidence.execution
        val refused = (answer?.disposition == CommandDisposition.REFUSED)
            .takeIf { it }?.let { if (answer?.reason in STORAGE_FULL) CameraRefused.STORAGE_FULL else CameraRefused.OTHER }
        val terminal = execution?.status?.takeIf { it in TERMINAL }
        val observed = execution?.firstValidFrameMs != null
        val accepted = answer?.disposition == CommandDisposition.ACCEPTED || execution != null
        val now = time.now()
        val started = now.bootId == plan.created.bootId && now.elapsedMs >= plan.plannedStart.elapsedMs
        val phase = when {
            refused != null -> RiderTargetPhase.REFUSED
            terminal == IntervalStatus.CANCELLED -> RiderTargetPhase.CANCELLED
            terminal == IntervalStatus.FAILED || terminal == IntervalStatus.INTERRUPTED -> RiderTargetPhase.FAILED
            terminal == IntervalStatus.EXPIRED && !observed -> RiderTargetPhase.UNCONFIRMED
            terminal != null -> RiderTargetPhase.ENDED
            observed -> RiderTargetPhase.RECORDING_OBSERVED
            accepted && started -> RiderTargetPhase.RECORDING_PREDICTED
            accepted -> RiderTargetPhase.ACCEPTED
            else -> RiderTargetPhase.WAITING_ACCEPTANCE
        }
        return Target(
            phase = phase,
            accepted = accepted,
            observedFrame = observed,
            terminal = terminal,
            refusal = refused,
            endReason = execution?.endReason,
            failure = execution?.failure?.let { if (it in STORAGE_FULL) CameraReason.STORAGE_FULL else CameraReason.OTHER },
            timing = Timing(
                plan.created.bootId,
                plan.plannedStart.elapsedMs,
                execution?.mappedBootId,
                execution?.plannedStartMs,
                execution?.boundaryUncertaintyMs,
            ),
        )
    }

    private suspend fun publish() {
        val cameras = candidates()
        scanDone = true
        val built = try {
            build(cameras)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            _view.value.copy(valid = false, presses = presses, status = t("Status unavailable", "状态不可用"))
        }
        _view.value = built
        // While a run is unresolved the countdown and window move on their own, so the view is
        // rebuilt every second until it settles.
        if (built.runUnresolved && ticker?.isActive != true) {
            ticker = scope.launch { while (_view.value.runUnresolved) recomputeAfter(1_000L) }
        }
        // An ended run waits for its video: the album's run list is walked again every few seconds until its clips
        // (or their absence) settle the phase.
        if (built.phase in WAITING_VIDEO && clipPoll?.isActive != true) {
            clipPoll = scope.launch {
                while (_view.value.phase in WAITING_VIDEO) {
                    delay(CLIP_POLL_MS)
                    try {
                        refreshClips()
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (_: Exception) {
                    }
                    recompute()
                }
            }
        }
    }

    private suspend fun build(cameras: List<Camera>): View {
        val current = session
        val record = plan?.takeIf { current != null && it.plan.key.sessionId == current.sessionId }
        val opens = current?.openIntents.orEmpty().associate { it.targetCameraId to ack(it) }
        val closeAck = combined(current?.closeIntents.orEmpty().map { ack(it) })
        val openAck = combined(opens.values)
        val state = when {
            current == null -> null
            current.closed -> if (closeAck == Ack.CAMERA_ACCEPTED) Session.CLOSED else Session.CLOSING
            openAck == Ack.CAMERA_REFUSED -> Session.REFUSED
            openAck == Ack.CAMERA_ACCEPTED -> Session.OPEN
            else -> Session.OPENING
        }
        // What each target camera replicated, read once for its target and the run's projection.
        val replicated = record?.let { r -> r.plan.targetCameraIds.associateWith { evidence(r, it) } }.orEmpty()
        val targets = record?.let { r -> r.plan.targetCameraIds.associateWith { target(r, it, replicated.getValue(it)) } }.orEmpty()
        val beginAck = record?.let { r -> combined(RiderIntervalDispatcher.beginIntents(r).map { ack(it) }) }
        val endAck = record?.let { r -> combined(RiderIntervalDispatcher.endIntents(r).map { ack(it) }) }
        val now = time.now()
        val p = record?.plan
        val sameBoot = p != null && now.bootId == p.created.bootId
        val runActive = p != null && active(p)
        val unsettled = targets.filterValues { it.terminal == null && it.refusal == null }.keys
        val endRequested = p?.earlyEnd != null && unsettled.isNotEmpty()
        val canRetryEnd = endRequested && endAck != Ack.CAMERA_ACCEPTED
        val runUnresolved = p != null && (runActive || unsettled.isNotEmpty())
        val observed = targets.values.any { it.observedFrame }
        val countdown = if (sameBoot && p.earlyEnd == null) (p.plannedStart.elapsedMs - now.elapsedMs).takeIf { it > 0 } else null
        val single = targets.values.singleOrNull()
        val phase = when {
            p == null -> null
            clockRecovery -> RiderViewPhase.CLOCK_RECOVERY_NEEDED
            else -> RiderProjection().project(p, RiderProjectionTime.sameBoot(p, now), replicated, clips(p)).phase
        }
        val chosenOpen = selectedCameraIds.isNotEmpty() && current != null && !current.closed &&
            current.targets == selectedCameraIds && selectedCameraIds.all { opens[it] == Ack.CAMERA_ACCEPTED }
        return View(
            cameras = cameras,
            selected = selected.orEmpty(),
            selectedCameraIds = selectedCameraIds,
            sessionId = current?.sessionId,
            session = state,
            sessionRetired = state == Session.CLOSED,
            acks = Acks(openAck, closeAck, beginAck, endAck),
            opens = opens,
            presses = presses,
            run = p?.key,
            targets = targets,
            phase = phase,
            targetPhase = single?.phase,
            accepted = targets.isNotEmpty() && targets.values.all { it.accepted },
            observedFrame = observed,
            frameFresh = observed && runActive,
            terminal = single?.terminal,
            cameraRefused = single?.refusal,
            endReason = single?.endReason,
            timing = single?.timing,
            countdownRemainingMs = countdown,
            maxRemainingMs = if (runActive && sameBoot) (p.plannedEnd.elapsedMs - now.elapsedMs).coerceAtLeast(0) else null,
            runActive = runActive,
            endRequested = endRequested,
            canRetryEnd = canRetryEnd,
            runUnresolved = runUnresolved,
            outstanding = givenUp?.let { unsettledTargets(it.record).isNotEmpty() } == true,
            canOpen = selectedCameraIds.isNotEmpty() && (current == null || current.closed),
            canClose = current != null && !current.closed && !runUnresolved,
            canBegin = chosenOpen && !runUnresolved,
            canEnd = (runActive && p.earlyEnd == null) || canRetryEnd,
            canReplay = p != null && observed,
            refusal = refusal,
            notice = notice,
            status = status(state, phase),
        )
    }

    private fun status(session: Session?, phase: RiderViewPhase?): String = when {
        phase == RiderViewPhase.COUNTDOWN -> t("Counting down", "倒计时中")
        phase == RiderViewPhase.RECORDING -> t("Recording", "录制中")
        phase == RiderViewPhase.WAITING_RECORDING_CONFIRMATION -> t("Waiting for the camera", "等待相机")
        session == Session.REFUSED -> t("The camera refused the session", "相机拒绝了会话")
        session == Session.OPEN -> t("Ready", "就绪")
        session == Session.OPENING -> t("Connecting to the camera", "正在连接相机")
        session == Session.CLOSING -> t("Ending the session", "正在结束会话")
        session == Session.CLOSED -> t("Session ended", "会话已结束")
        else -> t("Choose a camera phone", "请选择相机手机")
    }

    companion object {
        // The recorder fails a write as "storage_full"; the camera refuses (or fails on joining) a run it has no reserve for as
        // CaptureController.STORAGE_RESERVE: both are full storage.
        private val STORAGE_FULL = setOf("storage_full", CaptureController.STORAGE_RESERVE)
        private val TERMINAL = setOf(
            IntervalStatus.ENDED, IntervalStatus.CANCELLED, IntervalStatus.EXPIRED,
            IntervalStatus.INTERRUPTED, IntervalStatus.FAILED,
        )
        const val DEFAULT_MAX_DURATION_SECONDS = 60
        private val WAITING_VIDEO = setOf(RiderViewPhase.PREPARING_VIDEO, RiderViewPhase.WAITING_CONNECTION_FOR_VIDEO)
        private const val CLIP_POLL_MS = 5_000L

        /** This phone alone may count down from 0; with other phones the ordinary minimum holds. */
        val SELF_COUNTDOWN_RANGE: IntRange = ShortCountdown.RANGE
        val MULTI_COUNTDOWN_RANGE: IntRange = ShortCountdown.ORDINARY_MINIMUM..ShortCountdown.RANGE.last
        val PLAN_DURATION_RANGE: IntRange = RunPlan.MAX_DURATION_RANGE
        val MULTI_DURATION_RANGE: IntRange = RunPlan.CROSS_DEVICE_DURATION_RANGE
        val LAB_MAX_DURATION_RANGE: IntRange = RunPlan.CROSS_DEVICE_DURATION_RANGE

        /** Debug builds only: a maximum duration and countdown that override the settings. */
        @Volatile var labMaxDurationSelected: Int? = null
            private set
        @Volatile var labCountdownSelected: Int? = null
            private set

        val newRunMaxDurationSeconds: Int get() = labMaxDurationSelected ?: DEFAULT_MAX_DURATION_SECONDS

        /** Sets (or with null clears) the lab maximum duration; false outside debug builds or the range. */
        fun labMaxDuration(seconds: Int?): Boolean {
            if (!BuildConfig.DEBUG || (seconds != null && seconds !in LAB_MAX_DURATION_RANGE)) return false
            labMaxDurationSelected = seconds
            return true
        }

        fun labCountdown(seconds: Int?): Boolean {
            if (!BuildConfig.DEBUG || (seconds != null && seconds !in ShortCountdown.RANGE)) return false
            labCountdownSelected = seconds
            return true
        }
    }
}
