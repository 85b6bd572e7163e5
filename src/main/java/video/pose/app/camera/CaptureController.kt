/*
 * Decides whether recording executions may start, runs each admitted start, and keeps the camera
 * viewfinder, warm-up, foreground promotion, idle release and stop settlement consistent with one
 * another. An admission request first goes through executionAdmission.evaluate, which answers
 * Admitted, Warming or Unavailable and tracks how long each member has waited; an admitted start
 * then enters prepare, which promotes the foreground service and prepares hardware under the
 * serial mutex before it runs the start effect. Once a domain is installed, a loop in drive checks
 * storage, retries recovery, ticks domain deadlines and frees idle hardware, sleeping between
 * passes on a conflated wake channel. The admission epoch is the shared fence: raiseFence
 * increments it, and every start compares it with the value it saw on entry. Restored demand must
 * be set up before attach, and settle polls after a stop until the sensor is stopped before it
 * releases the service.
 */
package video.pose.app.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.calls.MediaArbiter
import video.pose.app.calls.PoseRequestAnswer
import video.pose.app.calls.PoseRequestKind
import video.pose.app.interval.ScreenRunFacts
import video.pose.app.media.AacAudioEncoder
import video.pose.app.media.AndroidCapturePlatform
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.media.CapturePlans
import video.pose.app.media.CaptureTimingStatus
import video.pose.app.media.CatalogCheckedInit
import video.pose.app.media.HardwareVideoEncoder
import video.pose.app.media.MeasuredEncoders
import video.pose.app.media.Media3InitFactory
import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.media.SharedMicrophone
import video.pose.app.media.SourceCapturePlatform
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.service.PoseBattery
import video.pose.app.service.PoseService
import video.pose.app.ui.t
import video.pose.core.interval.CameraExecutionAdmission
import video.pose.core.interval.CameraExecutionAdmissionOperation
import video.pose.core.interval.CameraExecutionAdmissionRequest
import video.pose.core.interval.CameraExecutionAdmissionResult
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CaptureDemandId
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorPhase
import video.pose.core.interval.SensorProbe
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSource
import video.pose.core.media.Fmp4
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload

// This file shows one section of the CaptureController class. This section covers the
// viewfinder preview and its handle, front/back facing and recording facing, the sound
// setting, and the published capture state and failure reporting. The members below are
// declared in the other sections and are used here:
//   private fun previewWanted(): Boolean
//   private fun bubbleOwnsPreview(): Boolean
//   fun prepareViewfinder(handle: ViewfinderHandle, restart: Boolean = false)
//   fun startAuthority(): StartAuthority
//   fun microphoneBlock(): MicrophoneBlock
//   private fun capturing(): Boolean
//   val ready: Boolean
//   fun sensorStopped(): Boolean
//   class Attempt
//   companion object Companion
//   interface Domain
//   class LocalFacingGrant
//   class PromotionRequest
//   class Sound
//   class State
//   class ViewfinderState
/**
 * Coordinates capture warm-up, storage checks, start barriers and recovery.
 */
// This file shows one part of the CaptureController class. This part covers the start fence,
// the stop mark, the capture and demand checks, and the busy and sensor queries.
// Members used here but declared elsewhere in the class:
//   public final long invalidateAdmission(String reason)
//   private final boolean capturing()
//   public final void wake()
//   public static final class Attempt
//   public interface Domain
//   public static final class JournalMark
class CaptureController internal constructor(
    internal val mount: OriginalsMount,
    internal val processScope: CoroutineScope,
    private val permissions: (String) -> Boolean,
    private val requestService: (Long) -> Unit,
    private val prepareHardware: suspend (CaptureSelection, () -> Unit) -> Unit,
    // Owns the camera and the screen together and dispatches each run to the one it names.
    val platform: CapturePlatform,
    internal val registry: ForegroundPromotionRegistry = ForegroundPromotionRegistry.process,
    private val stopPreparation: () -> Unit,
    private val releaseService: (Long) -> Unit,
    private val nowElapsedMs: () -> Long,
    private val idleGraceMs: Long = IDLE_RELEASE_GRACE_MS,
    val plans: CapturePlans?,
    private val storageReserveOk: ((Boolean) -> Boolean),
    private val optionalMicrophoneOwned: () -> Boolean,
    private val warmUpWaitMs: Long = WARM_UP_WAIT_MS,
    private val viewfinderReleaseWaitMs: Long = VIEWFINDER_RELEASE_WAIT_MS,
    private val terminalStateDelivered: suspend () -> Boolean,
    private val terminalDeliveryMaxMs: Long = TERMINAL_DELIVERY_MAX_MS,
    override val eligibility: CaptureEligibility = CaptureEligibility(registry),
    private val power: CapturePower? = null,
    private val serviceLost: () -> Boolean = { false },
    val timingStatus: () -> CaptureTimingStatus?,
    /** Releases the camera hardware when the controller is disposed. */
    private val disposeHardware: () -> Unit,
    private val planRefusalLog: (String) -> Unit = { Log.i("posevideo", it) },
    private val viewfinderHost: Camera2CaptureHost? = null,
    private val awaitImportEncoderRelease: suspend () -> Unit,
    // Empty when the controller runs without a screen engine.
    internal val screen: ScreenCaptureEngine? = null,
) : BackgroundAvailability.Capture {

    /** A started recording, tied to the generation and host epoch it started under. */
    private class Started(
        val generation: Long,
        val executionId: Long,
        /** Whether the microphone joined this execution. */
        val audio: Boolean,
        val epoch: Long,
        val projection: Boolean = false,
    )

    // Cached outcome of the storage reserve probe. UNCHECKED covers both a probe that has not yet
    // run and one that threw; observeStorage refreshes the video and audio values on every driver
    // pass.
    enum class StorageRoom { OK, FULL, UNCHECKED }

    // Wait record for one admission member. sinceMs is when its warm-up timeout starts counting,
    // which can lie in the future for a planned run. askedEpoch is the epoch at its last
    // evaluation, so demandNeedsWarmUp ignores waits that were registered before a fence.
    private class Wait(val sinceMs: Long) {
        @Volatile
        var askedEpoch: Long = -1L
    }

    // Identity token for one opened viewfinder. Every public viewfinder method compares it by
    // reference with previewHandle and ignores a stale handle. reaskedAfterRelease allows a single
    // retry after an in-use refusal, and visible follows setViewfinderVisible and closeViewfinder.
    class ViewfinderHandle {
        @Volatile internal var reaskedAfterRelease = false

        @Volatile internal var visible = true
    }

    // One warm-up job and the owner that justifies it. cancelled is set under requestLock before
    // the job is cancelled, so warmIfCold can see a warm-up that is still winding down. job is
    // lateinit because it is assigned right after construction and before it is started.
    private class WarmUp(val owner: WarmOwner) {
        var cancelled = false

        lateinit var job: Job
    }

    companion object {
        private const val BARRIER_LOOK_MS = 50L
        const val CALL_RELEASE_UNPROVED = "call_media_release_unproved"
        const val ENCODER_MEASUREMENT_FAILED = "encoder_measurement_failed"
        const val ENCODER_MEASUREMENT_TIMEOUT = "encoder_measurement_timeout"
        /**
         * Default idle grace: releaseIdle frees the camera only after this long, counted from the
         * later of when idleness was first seen and the last start.
         */
        const val IDLE_RELEASE_GRACE_MS = 10_000L
        const val MAX_SLEEP_MS = 1_000L
        const val MICROPHONE_PERMISSION_REQUIRED = "microphone_permission_required"
        /**
         * Minimum spacing between domain ticks in drive. A deadline that comes due sooner after
         * the last tick waits out the remainder.
         */
        const val MIN_TICK_MS = 250L
        const val NO_COMMON_CATALOG_ENTRY = "no_common_catalog_entry"
        const val NO_VALIDATED_ENCODER_IN_CATALOG = "no_validated_encoder_in_catalog"
        /**
         * An expired pending promotion that is still expired on the pass after its tick is ticked
         * again only after this delay, so it cannot tick on every pass.
         */
        const val PENDING_RETRY_MS = 60_000L
        const val POWER_HOLDER = "capture"
        const val RECEIVER_CANNOT_DECODE_RUNNING_STREAM = "receiver_cannot_decode_running_stream"
        private const val RETRY_MS = 1_000L
        const val RUNNING_STREAM_UNKNOWN = "running_stream_entry_unknown"
        /**
         * settlement polls at SETTLE_PASS_MS. It switches to the slow pass once STOP_WATCH_MS has
         * gone by without the sensor being seen stopped.
         */
        private const val SETTLE_PASS_MS = 250L
        const val SETTLE_SLOW_PASS_MS = 30_000L
        /**
         * A stop that is still unconfirmed this long after safetyStop sets stopOverdue, which
         * stopUnconfirmed then reports.
         */
        const val STOP_CONFIRM_MS = 5_000L
        const val STOP_WATCH_MS = 600_000L
        const val STORAGE_LOOK_MS = 30_000L
        const val STORAGE_RESERVE = "storage_reserve_unavailable"
        const val STORAGE_UNCHECKED = "storage_check_failed"
        const val TERMINAL_DELIVERY_MAX_MS = 30_000L
        const val WARM_UP_TIMEOUT = "warm_up_timeout"
        /**
         * Longest time a member may be answered Warming before it is refused, for example with
         * warm_up_timeout or storage_check_failed.
         */
        const val WARM_UP_WAIT_MS = 15_000L

        /** The camera host's default dispose timeout. */
        private val VIEWFINDER_RELEASE_WAIT_MS: Long = Camera2CaptureHost.Timeouts().disposeMs
        // Severe thermal status or worse rules out rungs above 30 fps.
        private fun tooHotFor60(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                runCatching {
                    // currentThermalStatus exists from API 29, hence the Q check. runCatching
                    // turns a missing service or any exception into false, so 60 fps stays allowed
                    // when the status is unknown.
                    context.getSystemService(PowerManager::class.java)!!.currentThermalStatus >=
                        PowerManager.THERMAL_STATUS_SEVERE
                }.getOrDefault(false)

        /**
         * Builds a production controller in which one Camera2CaptureHost is shared by the camera
         * platform, the screen engine and the viewfinder, so all three contend for the same
         * camera. The stored "cameraFacing" preference is restored afterwards.
         */
        internal fun create(
            context: Context,
            mount: OriginalsMount,
            scope: CoroutineScope,
            plans: CapturePlans,
            storageReserveOk: (Boolean) -> Boolean,
            terminalStateDelivered: suspend () -> Boolean,
            power: CapturePower? = null,
            serviceLost: () -> Boolean = { false },
            sharedMicrophone: SharedMicrophone? = null,
            awaitImportEncoderRelease: suspend () -> Unit = {},
            optionalMicrophoneOwned: () -> Boolean = { false },
            suspendCameraForScreen: () -> AutoCloseable = { AutoCloseable {} },
            endScreenRun: suspend (RunKey) -> Boolean = { true },
            screenRunChanges: (RunKey) -> Flow<ScreenRunFacts> = { emptyFlow() },
        ): CaptureController {
            val host = Camera2CaptureHost(context.applicationContext)
            val cameraPlatform = AndroidCapturePlatform(
                host,
                MeasuredEncoders(plans) { plan, w, h, configuration ->
                    HardwareVideoEncoder.create(plan, w, h, configuration = configuration)
                },
                AacAudioEncoder.factory(context.applicationContext, sharedMicrophone),
                CatalogCheckedInit(Media3InitFactory(Fmp4::avcInit), plans),
                prepareSource = { plan, ready ->
                    val job = scope.launch(Dispatchers.Main) {
                        // Preparation runs on the main dispatcher inside scope. The returned
                        // AutoCloseable cancels it, so closing the handle abandons a preparation
                        // that has not finished.
                        val prepared = host.prepare(plan.spec.width, plan.spec.height, plan.spec.fps)
                        // ready receives null on success and the host's failure reason otherwise.
                        ready((prepared as? Camera2CaptureHost.PrepareResult.Failed)?.reason)
                    }
                    AutoCloseable { job.cancel() }
                },
            )
            // The screen engine gets the same host and shared microphone as the camera path. The
            // facts about its runs come only from the supplied callbacks.
            val screen = ScreenCaptureEngine(
                context.applicationContext,
                plans,
                scope,
                AacAudioEncoder.factory(context.applicationContext, sharedMicrophone),
                ForegroundPromotionRegistry.process,
                awaitImportEncoderRelease,
                suspendCameraForScreen,
                endScreenRun,
                screenRunChanges,
                host,
                sharedMicrophone,
            )
            // prepareHardware does nothing in this wiring, so the camera branch of prepare only
            // sets the host facing before the start effect runs. stopPreparation and
            // disposeHardware act on both the host and the screen engine.
            return CaptureController(
                mount = mount,
                processScope = scope,
                permissions = { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED },
                requestService = { PoseService.request(context, it) },
                prepareHardware = { _, _ -> },
                platform = SourceCapturePlatform(cameraPlatform, screen),
                stopPreparation = {
                    host.close()
                    screen.stopUnusedPreparation()
                },
                releaseService = { retired -> PoseService.release(retired) },
                nowElapsedMs = SystemClock::elapsedRealtime,
                plans = plans,
                storageReserveOk = storageReserveOk,
                optionalMicrophoneOwned = optionalMicrophoneOwned,
                terminalStateDelivered = terminalStateDelivered,
                power = power,
                serviceLost = serviceLost,
                // A live screen platform's timing wins over the camera's.
                timingStatus = { screen.platform?.timingStatus ?: cameraPlatform.timingStatus },
                disposeHardware = {
                    host.dispose()
                    screen.dispose()
                },
                viewfinderHost = host,
                awaitImportEncoderRelease = awaitImportEncoderRelease,
                screen = screen,
            ).also { controller ->
                controller.setFrontCamera(
                    context.getSharedPreferences("app-settings", Context.MODE_PRIVATE)
                        .getString("cameraFacing", null) == "front"
                )
                // A resolution and frame-rate rung is allowed only if the back camera records it,
                // the front camera also records it when front may record, and it is at most 30 fps
                // unless the device is severely hot. For example, 1920x1080 at 60 fps is refused
                // under THERMAL_STATUS_SEVERE.
                plans.rungAllowed = { w, h, fps ->
                    host.records(w, h, fps, false) &&
                        (!controller.frontMayRecord() || host.records(w, h, fps, true)) &&
                        (fps <= 30 || !tooHotFor60(context))
                }
                // Every viewfinder status of the host is passed on to the controller's preview.
                scope.launch(block = viewfinderPreviewCollector(host, controller))
                // Settings the host reports as applied are copied into the viewfinder state
                // without changing its phase.
                host.onChanged = { applied -> controller.preview.update { it.copy(applied = applied) } }
            }
        }

    }

    // Set once by install. Until then the start fence, stop mark, recovery and sensor queries all
    // treat the controller as unattached.
    @Volatile
    private var domain: Domain? = null

    // attach requires the composition to carry this exact instance, so starts made through the
    // composition reach prepare.
    internal val startPreparation = CaptureStartPreparation(::prepare)

    // Owner queued while a cancelled warm-up is still ending. warmUpEnded starts it, and
    // endObsoleteWarmUp drops it once it is no longer warranted. Guarded by requestLock.
    private var warmNext: WarmOwner? = null

    // True from the hardware step of prepare until idle release, a fence or a safety stop. It
    // keeps capturing() true between starts, so the camera stays held.
    @Volatile
    private var preparationHeld = false

    // At most one viewfinder preparation runs at a time; prepareViewfinder returns early while
    // this job is active.
    private var previewPreparation: Job? = null

    @Volatile
    private var localFacing: LocalFacingGrant? = null

    val viewfinder: StateFlow<ViewfinderState> get() = preview

    @Volatile
    private var sound: Sound? = null

    @Volatile
    private var pairViewfinder: Size? = null

    // The promotion request of the start in progress, guarded by requestLock. Its presence makes
    // capturing() true, and prepare clears it on every exit from its loop.
    private var pending: PromotionRequest? = null

    // The single running settlement job. settle starts a new one only while this is null.
    private var tail: Job? = null

    private var warm: WarmUp? = null

    @Volatile
    private var releaseReask: Job? = null

    // Demand and previews from the last look. demandNeedsWarmUp matches waiting members against
    // them.
    @Volatile
    private var liveDemand: Set<RunKey>? = null

    private val disposed = AtomicBoolean(false)

    // Conflated, so any number of wake() calls leave at most one pending wake for drive.
    private val wakes = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var livePreviews: Set<PreviewKey>? = null

    @Volatile
    internal var lastInvalidation: String? = null

    @Volatile
    private var viewfinderFront = false

    // Set when a start issues. releaseIdle counts its grace from this or from the first idle
    // observation, whichever is later.
    @Volatile
    private var lastUseMs = 0L

    @Volatile
    internal var lastStopReason: String? = null

    @Volatile
    internal var idleReleased = false

    // Set by settlement when a requested stop stays unconfirmed past STOP_CONFIRM_MS, and cleared
    // once the sensor is seen stopped.
    @Volatile
    private var stopOverdue = false

    @Volatile
    private var idleSinceMs: Long? = null

    // Demand keys journaled before attachment. ownDemand treats only keys outside this baseline as
    // the controller's own demand, and attach refuses to run while it is null.
    @Volatile
    private var restoredDemand: Set<RunKey>? = null

    private var driver: Job? = null

    // Incremented by every settle call. A settlement pass may end only if no new request arrived
    // during it.
    private var settleRequests = 0L

    @Volatile
    private var previewHandle: ViewfinderHandle? = null

    // Set by safetyStop and cleared once settlement sees the sensor stopped.
    @Volatile
    private var stopRequestedAtMs: Long? = null

    /** The facing of the current recording, keyed by its generation. */
    @Volatile
    private var recordingFacing: Pair<Long, Boolean>? = null

    // Serialises hardware use between viewfinder preparation and release, starts in prepare, and
    // releaseIdle, which only tries the lock.
    private val serial = Mutex()

    @Volatile
    private var calls: MediaArbiter? = null

    // Set once by attach under requestLock. Attaching the same composition again does nothing.
    private var composition: CameraComposition? = null

    @Volatile
    private var operationFailure: String? = null

    // Number of prepare calls in flight, guarded by requestLock. Any value above zero blocks idle
    // release and service release.
    private var preparations = 0

    @Volatile
    private var previewSurface: Surface? = null

    // Promotion generation whose service this controller released itself. serviceDestroyed uses it
    // to tell an expected destruction from a lost service.
    private var releasedGeneration = 0L

    // Last start published while its entry epoch was still current. legitimateCapture checks the
    // live recording against it.
    @Volatile
    private var started: Started? = null

    @Volatile
    internal var stopUncertainty: String? = null

    // Backing state of viewfinder. Every viewfinder method and previewChanged update it.
    private val preview = MutableStateFlow(ViewfinderState())

    // Bumped whenever viewfinder wanting may change while the handle stays the same, so
    // viewfinderOwnership emits again.
    private val previewTicks = MutableStateFlow(0L)

    // Re-emits the viewfinder's owner whenever the preview ticks.
    internal val viewfinderOwnership: Flow<Any> = combine(
        preview.map { it.handle }.distinctUntilChanged(),
        previewTicks,
    ) { owner, ticks -> owner to ticks }

    // Admission epoch. raiseFence increments it, and prepare, evaluation waits and idle release
    // all compare it with an earlier reading to detect a fence in between.
    private val epoch = AtomicLong()

    private val requests = AtomicLong()

    // Monitor guarding pending, preparations, warm, warmNext, tail, settleRequests,
    // releasedGeneration and attachment.
    private val requestLock = Any()

    // Bumped when preparation counters or preparationHeld change, so captureLiveChanges emits even
    // when no published state differs.
    private val liveTicks = MutableStateFlow(0L)

    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state

    private val attemptSerial = AtomicLong()

    private val _attempt = MutableStateFlow<Attempt?>(null)

    val attempt: StateFlow<Attempt?> = _attempt

    // Emits a fresh list whenever any of the four sources changes, letting observers re-read
    // captureLive and the related flags.
    internal val captureLiveChanges: Flow<Any> = combine(state, viewfinderOwnership, attempt, liveTicks) {
            current, ownership, running, ticks ->
        listOf(current, ownership, running, ticks)
    }

    @Volatile
    private var recoveryRequired = false

    @Volatile
    private var afterRecovery: (() -> Unit)? = null

    @Volatile
    private var requestTime: (suspend () -> Unit)? = null

    // Per-member wait clocks. evaluate trims entries to the request's receivers, and a decided
    // request removes all of its members.
    private val waiting = ConcurrentHashMap<CaptureDemandId, Wait>()

    @Volatile
    private var storageVideo = StorageRoom.UNCHECKED

    @Volatile
    private var storageAudio = StorageRoom.UNCHECKED

    // Called, with exceptions swallowed, each time warmIfCold creates a new warm-up job.
    @Volatile
    private var warmUpPublished: (() -> Unit)? = null

    private var restoredPreviews: Set<PreviewKey>? = null

    private val localStops = AtomicLong()

    // Receives the stage names "promotion", "hardware" and "start" as prepare reaches them;
    // failures of the callback are ignored.
    @Volatile
    private var onStage: ((String) -> Unit)? = null

    // Admission policy for camera and screen executions. It checks screen consent, JOIN decoding,
    // then authority, permissions and storage, then warm-up progress. It returns Warming while
    // waits are short and refuses once the longest member wait reaches warmUpWaitMs.
    val executionAdmission: CameraExecutionAdmission = object : CameraExecutionAdmission {
        override fun microphoneAvailable(): Boolean = microphoneBlock() == null

        private fun evaluateNo(reason: String): CameraExecutionAdmissionResult.Unavailable =
            CameraExecutionAdmissionResult.Unavailable(reason)

        override fun evaluate(
            request: CameraExecutionAdmissionRequest,
        ): CameraExecutionAdmissionResult {
            val selection = request.selection
            // A screen plan needs an already selected screen projection; without one the user has
            // to consent again.
            if (selection?.plan?.source == CaptureSource.SCREEN && screen?.selected != true) {
                return evaluateNo("fresh_screen_consent_required")
            }
            // A selected screen projection serves only screen plans.
            if (screen?.selected == true && selection != null && selection.plan.source != CaptureSource.SCREEN) {
                return evaluateNo("screen_source_changed")
            }
            // The selected screen projection must accept the demanded runs.
            if (screen?.selected == true && !screen.applies(request.demand.map { it.key })) {
                return evaluateNo("screen_capture_busy")
            }

            // Joining a running stream needs every member's receiver to decode its entry.
            if (request.operation == CameraExecutionAdmissionOperation.JOIN) {
                // A JOIN is decided here and skips the authority, storage and warm-up checks
                // below. It is admitted only when there is at least one member and every member's
                // receiver supports the entry's id with the plan's audio flag; a member without a
                // receiver refuses it.
                val entry = selection?.let { plans?.entryOf(it.plan) }
                    ?: return evaluateNo("running_stream_entry_unknown")
                return if (
                    request.captureMembers.isNotEmpty() &&
                    request.captureMembers.all { member ->
                        request.captureReceivers[member]?.supports(
                            entry.id,
                            requireNotNull(selection).plan.audioEnabled,
                        ) == true
                    }
                ) {
                    CameraExecutionAdmissionResult.Admitted
                } else {
                    evaluateNo("receiver_cannot_decode_running_stream")
                }
            }

            val authority = startAuthority()
            val now = nowElapsedMs()
            // Drops waits of members that no longer have a receiver, so a departed member cannot
            // trigger a timeout for later requests.
            waiting.keys.retainAll(request.captureReceivers.keys)
            val block = microphoneBlock()
            // Whether audio storage must be checked. With a selection the plan decides. Without
            // one, next settings asking for audio count only when the microphone is unblocked; for
            // example, audio requested with a VOICEOVER block checks video storage.
            val audioNeedsRoom = selection?.plan?.audioEnabled ?: (
                request.nextSettings?.audioEnabled == true && block == null
            )
            val room = if (audioNeedsRoom) storageAudio else storageVideo
            // The first matching refusal wins: authority, camera permission (not needed when a
            // screen projection is selected), microphone eligibility, microphone permission, then
            // a full reserve.
            val refusal = when {
                authority == StartAuthority.NONE -> noAuthority()
                screen?.selected != true && !permissions(Manifest.permission.CAMERA) -> "camera_permission_required"
                audioNeedsRoom && !eligibility.audioEligible -> "microphone_rearm_required"
                audioNeedsRoom && !permissions(Manifest.permission.RECORD_AUDIO) -> "microphone_permission_required"
                room == StorageRoom.FULL -> "storage_reserve_unavailable"
                else -> null
            }
            if (refusal != null) return evaluateDecided(request, evaluateNo(refusal))
            val stage = plans?.status?.value?.stage
            // While the start fence is pending the answer is Warming without registering waits, so
            // no member's timeout clock starts.
            if (eligibility.fencePending) return CameraExecutionAdmissionResult.Warming
            when (room) {
                StorageRoom.OK -> return when {
                    // After a failure the answer stays Warming until recovery clears or the wait
                    // runs out. For example, a member first seen at 1000 ms and evaluated at 16000
                    // ms has waited 15000 ms and is refused with camera_unavailable under the
                    // default wait.
                    recoveryRequired ->
                        if (evaluateWaitedMs(now, request) >= warmUpWaitMs) {
                            evaluateDecided(request, evaluateNo("camera_unavailable"))
                        } else {
                            CameraExecutionAdmissionResult.Warming
                        }

                    // Plans still warming, or cold with nothing selected, wait for warm-up before
                    // any plan refusal is given.
                    stage == CapturePlans.Stage.WARMING || (selection == null && stage == CapturePlans.Stage.COLD) ->
                        if (evaluateWaitedMs(now, request) >= warmUpWaitMs) {
                            evaluateDecided(request, evaluateNo("warm_up_timeout"))
                        } else {
                            CameraExecutionAdmissionResult.Warming
                        }

                    // Nothing selected although the plans are neither warming nor cold;
                    // planRefusal turns the planner state into the refusal reason.
                    selection == null -> evaluateDecided(request, evaluateNo(planRefusal(stage)))
                    // A member that has already waited out the warm-up is refused.
                    request.captureMembers.any { member ->
                        val wait = waiting[member]
                        wait != null && now - wait.sinceMs >= warmUpWaitMs
                    } -> evaluateDecided(request, evaluateNo("warm_up_timeout"))

                    else -> {
                        // The admitted execution's sound record: withheld is null when sound is
                        // not withheld, otherwise the current microphone block, or
                        // UNAVAILABLE_AT_START when no block explains it.
                        val result = evaluateDecided(request, CameraExecutionAdmissionResult.Admitted)
                        sound = Sound(
                            executionId = request.executionId,
                            asked = selection.settings.audioEnabled,
                            recorded = selection.plan.audioEnabled,
                            withheld = when {
                                !selection.soundWithheld -> null
                                block != null -> block
                                else -> MicrophoneBlock.UNAVAILABLE_AT_START
                            },
                        )
                        runCatching { Log.i("posevideo","CAPTURE_SOUND execution=${request.executionId} asked=${selection.settings.audioEnabled} recorded=${selection.plan.audioEnabled} withheld=${sound?.withheld?.name?.lowercase() ?: "none"} settingsRevision=${selection.settings.revision}") }
                        // Publishes the new sound record through state right away instead of
                        // waiting for the next driver pass.
                        changed()
                        result
                    }
                }
                StorageRoom.FULL ->
                    return evaluateDecided(request, evaluateNo("storage_reserve_unavailable"))
                // The storage probe threw, or has not run yet under this result.
                StorageRoom.UNCHECKED -> {
                    // Wake the loop so the storage check runs while the members wait.
                    wake()
                    return if (evaluateWaitedMs(now, request) >= warmUpWaitMs) evaluateDecided(request, evaluateNo("storage_check_failed"))
                    else CameraExecutionAdmissionResult.Warming
                }
            }
        }

        /**
         * Start of a member's wait: a run planned ahead of now, mapped on the current boot, waits from
         * its earliest possible start instead of from now.
         */
        private fun evaluateGraceFrom(
            now: Long,
            request: CameraExecutionAdmissionRequest,
            member: CaptureDemandId,
        ): Long {
            val key = when (member) {
                is CaptureDemandId.Run -> member.key
                else -> return now
            }
            val demand = request.demand.firstOrNull { it.key == key } ?: return now
            val start = demand.plannedStartMs ?: return now
            val bootError = demand.boundaryUncertaintyMs ?: return now
            // The planned start only converts under the boot it was mapped in.
            if (demand.mappedBootId != request.instant.bootId) return now
            val mappedNow = request.instant.elapsedMs
            // Time still owed before the run's earliest start, allowing for the boundary
            // uncertainty. For example, start 10000, uncertainty 500 and mapped now 4000 give 5500
            // ms owed, so the wait is dated now + 5500 and the timeout begins counting only then.
            val owed = (start - bootError - mappedNow).coerceAtLeast(0L)
            return if (owed <= 0L) now else now + owed
        }

        /** Longest wait among the request's members, registering each member on first sight. */
        private fun evaluateWaitedMs(
            now: Long,
            request: CameraExecutionAdmissionRequest,
        ): Long {
            // The earliest sinceMs among the members gives the longest wait. A future-dated wait
            // yields a negative result, which never reaches the timeout.
            val since = request.captureMembers.minOf { member ->
                val entry = waiting[member] ?: run {
                    val created = Wait(evaluateGraceFrom(now, request, member))
                    // A newly seen member wakes the driver, which may start a warm-up for its
                    // demand.
                    wake()
                    // If another thread registered the member first, its entry is kept and the new
                    // one is discarded.
                    waiting.putIfAbsent(member, created) ?: created
                }
                // Marks the member as asked under the current epoch, which demandNeedsWarmUp
                // requires.
                entry.askedEpoch = epoch.get()
                entry.sinceMs
            }
            return now - since
        }

        /** A decided request stops waiting for all of its members. */
        private fun evaluateDecided(
            request: CameraExecutionAdmissionRequest,
            result: CameraExecutionAdmissionResult,
        ): CameraExecutionAdmissionResult {
            waiting.keys.removeAll(request.captureMembers.toSet())
            return result
        }
    }

    // The promotion lambda re-reads the pending request and refuses it if the epoch moved, no
    // visible activity allows promotion, or permissions are missing; only then does it ask for the
    // service by id. Losing promotion stops capture only while a start or held preparation exists.
    internal val foreground = CaptureForegroundGate(
        registry,
        {
            val request = synchronized(requestLock) { checkNotNull(pending) }
            check(epoch.get() == request.epoch) { "start fenced by STOP" }
            check(eligibility.mayRequestPromotion) { "promotion requires a visible activity" }
            checkPermissions(request.microphone, request.mediaProjection)
            requestService(request.id)
        },
        captureActive = {
            capturing() || domain?.sensor().let { it != null && it != SensorProbe.STOPPED }
        },
        onLoss = { reason ->
            if (capturing()) {
                safetyStop("foreground_promotion_lost:$reason")
            }
        },
    )

    init {
        // A zero or negative grace or wait would make idle release or warm-up refusal fire at
        // once, so construction rejects it.
        require(idleGraceMs > 0L && warmUpWaitMs > 0L)
    }

    // Reasons the microphone is unavailable, checked by microphoneBlock in this order: permission,
    // armed without audio eligibility, then an owned microphone reported as VOICEOVER.
    enum class MicrophoneBlock {
        PERMISSION,
        ARMED_WITHOUT_MICROPHONE,
        UNAVAILABLE_AT_START,
        VOICEOVER,
    }

    // VISIBLE while a visible screen allows capture, ARMED when only an armed lifetime exists,
    // NONE otherwise; NONE refuses every start.
    enum class StartAuthority {
        NONE,
        VISIBLE,
        ARMED,
    }

    // Viewfinder phases: PREPARING while opening or hidden, READY with a live camera,
    // WAITING_FOR_RECORDING when the host defers, STOPPED after a safety stop, CLOSED after
    // closeViewfinder.
    enum class ViewfinderPhase {
        CLOSED,
        PREPARING,
        READY,
        WAITING_FOR_RECORDING,
        STOPPED,
        FAILED,
    }

    val isDisposed: Boolean get() = disposed.get()

    // Only the first call acts. The safety stop runs before the driver is cancelled, and a
    // throwing hardware disposal is recorded as unconfirmed instead of being rethrown.
    fun dispose() {
        if (!disposed.compareAndSet(false, true)) return
        safetyStop("capture_controller_disposed")
        driver?.cancel()
        if (runCatching { disposeHardware() }.exceptionOrNull() != null) {
            operationFailure = "camera_host_disposal_unconfirmed"
        }
    }

    /** Whether the camera is held or about to be held by the viewfinder, a capture or the host. */
    val cameraInUse: Boolean
        get() = previewWanted() || previewPreparation?.isActive == true ||
            capturing() || !platform.isIdle() || viewfinderHost?.viewfinderStatus?.value?.cameraInUse == true

    // The preview is wanted only for a visible handle on a visible screen, while not disposed, no
    // call holds the media and the bubble does not own the preview.
    private fun previewWanted(): Boolean =
        previewHandle?.visible == true && eligibility.visible && !disposed.get() &&
            calls?.callHoldsMedia != true && !bubbleOwnsPreview()

    private fun bubbleOwnsPreview(): Boolean = screen?.bubbleActive?.value == true

    // True while a start or held preparation exists or the current attempt has not been marked
    // stopped.
    val startInProgress: Boolean
        get() = capturing() || _attempt.value?.stopped == false

    /** Waits for the call to release the media; any failure other than cancellation counts as not released. */
    private suspend fun callReleased(preempt: PoseRequestAnswer.PreemptCall): Boolean =
        try {
            preempt.awaitRelease()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            false
        }

    // Releases the hardware but keeps the handle, so resumeViewfinderAfterCall can prepare the
    // same handle again if it is still visible.
    fun yieldViewfinderToCall() {
        previewHandle?.let { releasePreview(it) }
        previewTicks.update { it + 1 }
    }

    fun resumeViewfinderAfterCall() {
        previewTicks.update { it + 1 }
        previewHandle?.takeIf { it.visible }?.let { prepareViewfinder(it) }
    }

    // Any earlier handle is closed first, so only the newest handle owns the viewfinder; callers
    // must use the returned handle for every later call.
    fun openViewfinder(): ViewfinderHandle {
        previewHandle?.let { closeViewfinder(it) }
        val handle = ViewfinderHandle()
        previewHandle = handle
        preview.value = ViewfinderState(ViewfinderPhase.PREPARING, handle, applied = viewfinderHost?.applied())
        prepareViewfinder(handle)
        return handle
    }

    // Stale handles are ignored. Hiding releases the camera while keeping the handle, and showing
    // prepares it again.
    fun setViewfinderVisible(handle: ViewfinderHandle, visible: Boolean) {
        if (previewHandle !== handle) return
        handle.visible = visible
        if (visible) prepareViewfinder(handle) else releasePreview(handle)
        previewTicks.update { it + 1 }
    }

    val hasFrontCamera: Boolean
        get() = viewfinderHost != null && viewfinderHost.hasFront

    // Opens the viewfinder for handle when it is wanted. Under the serial lock it backs off while
    // a capture or the platform holds the camera, and it re-checks ownership after the host call.
    // If the camera was busy at the first refusal it re-asks once after the camera is released.
    private fun prepareViewfinder(handle: ViewfinderHandle, afterRelease: Boolean = false) {
        val host = viewfinderHost
        if (!previewWanted()) return
        // While a re-ask is pending, ordinary calls wait for it; only the re-ask itself passes
        // this check.
        if (!afterRelease && handle.reaskedAfterRelease &&
            releaseReask?.isActive == true
        ) return
        // Without a host or camera permission only the current visible handle shows the failure,
        // and no job starts.
        if (host == null || !permissions("android.permission.CAMERA")) {
            if (previewHandle === handle && handle.visible) {
                preview.update {
                    it.copy(
                        phase = ViewfinderPhase.FAILED,
                        failure = t(
                            "Camera unavailable. Allow camera access and try again.",
                            "相机不可用。请允许相机权限后重试。",
                        ),
                    )
                }
            }
            return
        }
        if (previewPreparation?.isActive == true) return
        previewTicks.update { it + 1 }
        previewPreparation = processScope.launch {
            serial.withLock {
                if (previewHandle !== handle || !previewWanted()) return@withLock
                // A capture owns the camera, so the preview is not opened and only mirrors what
                // the host reports.
                if (!platform.isIdle() || capturing()) {
                    previewChanged(host.viewfinderStatus.value)
                    return@withLock
                }
                preview.update { it.copy(phase = ViewfinderPhase.PREPARING, width = 0, height = 0) }
                host.front = viewfinderFront
                // Read before the host call: a refusal while the camera was already in use counts
                // as busy rather than failed.
                val inUse = host.viewfinderStatus.value.cameraInUse
                val result = host.prepareViewfinder(pairViewfinder)
                // The handle changed or stopped being wanted during the host call, so the camera
                // just opened is closed unless a capture now uses it.
                if (previewHandle !== handle || !previewWanted()) {
                    if (platform.isIdle() && !capturing()) host.close()
                    return@withLock
                }
                if (result is Camera2CaptureHost.PrepareResult.Failed) {
                    // A refusal while the camera was free, or a second refusal after a re-ask, is
                    // final; at most one re-ask happens per refusal chain.
                    if (!inUse || handle.reaskedAfterRelease) {
                        preview.update {
                            it.copy(
                                phase = ViewfinderPhase.FAILED,
                                failure = t(
                                    "Camera unavailable. Try opening the viewfinder again.",
                                    "相机不可用。请重新打开取景器。",
                                ),
                            )
                        }
                    } else {
                        // The camera was busy: wait for its release and ask once more.
                        reaskAfterRelease(handle, host, coroutineContext[Job])
                    }
                } else {
                    handle.reaskedAfterRelease = false
                    previewChanged(host.viewfinderStatus.value)
                }
            }
        }
        // Ticks again when the job ends, since cameraInUse counts an active previewPreparation.
        previewPreparation?.invokeOnCompletion { previewTicks.update { value -> value + 1 } }
    }

    /**
     * Re-asks for the camera after an in-use refusal, once the host reports it
     * released within [viewfinderReleaseWaitMs] and the refused preparation has ended.
     */
    private fun reaskAfterRelease(
        handle: ViewfinderHandle,
        host: Camera2CaptureHost,
        refused: Job?,
    ) {
        handle.reaskedAfterRelease = true
        preview.update { it.copy(phase = ViewfinderPhase.PREPARING, width = 0, height = 0) }
        // A newer refusal replaces any earlier re-ask, so only one waits for release.
        releaseReask?.cancel()
        releaseReask = processScope.launch {
            // Waits at most viewfinderReleaseWaitMs, the host's default dispose timeout, for the
            // host to report the camera no longer in use.
            val released = withTimeoutOrNull(viewfinderReleaseWaitMs) {
                host.viewfinderStatus.first { !it.cameraInUse }
            }
            if (released == null) {
                if (previewHandle === handle && handle.visible) {
                    preview.update {
                        it.copy(
                            phase = ViewfinderPhase.FAILED,
                            width = 0,
                            height = 0,
                            failure = t(
                                "Camera unavailable. Try opening the viewfinder again.",
                                "相机不可用。请重新打开取景器。",
                            ),
                        )
                    }
                }
                return@launch
            }
            // Wait for the refused preparation to finish before asking again.
            refused?.join()
            if (previewHandle === handle && handle.visible) {
                prepareViewfinder(handle, afterRelease = true)
            }
        }
    }

    /**
     * Clears the viewfinder unless the bubble owns the preview, then closes the
     * hardware on the serial lock once nothing needs it any more.
     */
    private fun releasePreview(handle: ViewfinderHandle) {
        if (previewHandle !== handle) return
        releaseReask?.cancel()
        if (!bubbleOwnsPreview()) {
            viewfinderHost?.clearViewfinder()
        }
        previewSurface = null
        processScope.launch {
            serial.withLock {
                // Re-checked under the serial lock, so a preparation or a start that began
                // meanwhile keeps the camera open.
                if (!previewWanted() && platform.isIdle() && !capturing()) viewfinderHost?.close()
            }
        }
        preview.update { it.copy(width = 0, height = 0) }
    }

    /**
     * Closes the viewfinder of [handle]. The handle is marked invisible first so a
     * pending re-ask does not reopen the camera.
     */
    fun closeViewfinder(handle: ViewfinderHandle) {
        if (previewHandle !== handle) return
        handle.visible = false
        releasePreview(handle)
        // Clearing previewHandle after releasePreview matters, because releasePreview ignores
        // handles that are not current.
        previewHandle = null
        preview.update { it.copy(phase = ViewfinderPhase.CLOSED, width = 0, height = 0) }
        // The preview keeps the closed handle as its owner, so the close ticks: the camera is no longer wanted (cameraInUse).
        previewTicks.update { it + 1 }
    }

    /**
     * Forwards [surface] to the host when [handle] owns the wanted viewfinder and
     * the surface has changed.
     */
    fun attachViewfinder(handle: ViewfinderHandle, surface: Surface, width: Int, height: Int) {
        if (previewHandle !== handle || !previewWanted()) return
        // Reattaching the same surface is skipped; refreshViewfinderGeometry handles geometry
        // changes.
        if (previewSurface === surface) return
        previewSurface = surface
        viewfinderHost?.attachViewfinder(surface, width, height)
    }

    /**
     * Refreshes the preview geometry after display changes. Unlike
     * [attachViewfinder], the surface is not reattached.
     */
    fun refreshViewfinderGeometry(handle: ViewfinderHandle) {
        if (previewHandle !== handle || !previewWanted()) return
        viewfinderHost?.refreshViewfinderGeometry()
    }

    /**
     * Hands [surface] back to the host; [released] runs once the host no longer
     * uses it, or at once when there is no host.
     */
    fun detachViewfinder(handle: ViewfinderHandle, surface: Surface, released: () -> Unit) {
        // The handle is not checked here, so a surface can be handed back even after its handle
        // was replaced.
        if (previewSurface === surface) previewSurface = null
        if (viewfinderHost != null) {
            viewfinderHost.detachViewfinder(surface, released)
        } else {
            released()
        }
    }
    val frontCamera: Boolean get() = viewfinderFront
    // Returns false without a host, when a front camera is requested but absent, or while a
    // capture or attached encoder forbids switching; otherwise it stores the facing and reopens a
    // visible viewfinder if needed.
    fun setFrontCamera(front: Boolean): Boolean {
        val host = viewfinderHost ?: return false
        if (front && !host.hasFront) return false
        if (!facingSwitchAllowed()) return false
        viewfinderFront = front
        refreshFacing()
        return true
    }

    fun refreshFacing() {
        val host = viewfinderHost ?: return
        // Returns when switching is not allowed, when the applied facing is unknown, or when it
        // already matches; only a known mismatch reopens the viewfinder.
        if (!facingSwitchAllowed() || host.applied()?.front?.let { it == viewfinderFront } != false) {
            return
        }
        prepareViewfinder(previewHandle?.takeIf { it.visible } ?: return)
    }
    // A null grant withdraws the session's facing grant. recordingFront and frontMayRecord read
    // it.
    fun grantLocalFacing(grant: LocalFacingGrant?) {
        localFacing = grant
    }
    internal val localFacingGrant: LocalFacingGrant? get() = localFacing

    // rungAllowed uses this to demand front-camera support whenever the front camera could record.
    internal fun frontMayRecord(): Boolean = viewfinderFront || localFacing?.front == true

    // The facing is decided once per execution id and cached, so repeated starts of one execution
    // keep their facing. A failing demand query becomes null before localFacingApplies decides.
    private suspend fun recordingFront(permit: RecorderStartPermit): Boolean {
        recordingFacing?.takeIf { it.first == permit.executionId }?.let { return it.second }
        val local = localFacing
        val demand = local?.let { runCatching { domain?.demand() }.getOrNull() }
        val front = local != null && local.front && localFacingApplies(local, demand)
        recordingFacing = permit.executionId to front
        return front
    }

    // The host facing may change only when no start or held preparation exists, the platform is
    // idle and no encoder is attached.
    internal fun facingSwitchAllowed(): Boolean {
        return !capturing() &&
                platform.isIdle() &&
                viewfinderHost?.isEncoderAttached() != true
    }

    // Unlike closeViewfinder, drops the handle outright and cancels its preparation, leaving the
    // STOPPED phase until a new handle is opened.
    private fun stopViewfinder() {
        previewHandle?.visible = false
        previewHandle = null
        previewSurface = null
        previewPreparation?.cancel()
        if (!bubbleOwnsPreview()) viewfinderHost?.clearViewfinder()
        preview.update {
            it.copy(phase = ViewfinderPhase.STOPPED, handle = null, surface = null)
        }
    }

    // Ownership is checked again inside the coroutine, since the handle may be closed before it
    // runs.
    fun applyViewfinderSettings(handle: ViewfinderHandle, request: CameraSettingsPayload) {
        if (previewHandle !== handle || !previewWanted()) return
        processScope.launch {
            if (previewHandle !== handle || !previewWanted()) return@launch
            viewfinderHost?.apply(request)
        }
    }

    // Without a host this returns null instead of reporting applied settings.
    suspend fun applyRemoteViewfinder(request: CameraSettingsPayload): CameraSettingsApplied? =
        viewfinderHost?.applyAndReport(request)

    // Maps a host status onto the viewfinder state. For example, a visible handle with width 1280,
    // a camera in use and no failure or deferral becomes READY, while width 0 after an earlier
    // failure stays FAILED.
    internal fun previewChanged(status: Camera2CaptureHost.ViewfinderStatus) {
        val handle = previewHandle
        preview.update { state ->
            // A hidden handle keeps the viewfinder preparing; an earlier failure stays until the camera is live again.
            val phase = when {
                handle == null -> state.phase
                !handle.visible -> ViewfinderPhase.PREPARING
                status.failure != null -> ViewfinderPhase.FAILED
                status.deferred -> ViewfinderPhase.WAITING_FOR_RECORDING
                status.width > 0 && status.cameraInUse -> ViewfinderPhase.READY
                state.phase == ViewfinderPhase.FAILED -> state.phase
                else -> ViewfinderPhase.PREPARING
            }
            state.copy(
                phase = phase,
                handle = handle,
                width = status.width,
                height = status.height,
                rotation = status.rotation,
                surface = status.surface,
                cameraInUse = status.cameraInUse,
                failure = if (status.failure != null) {
                    t(
                        "Camera unavailable. Try opening the viewfinder again.",
                        "\u76f8\u673a\u4e0d\u53ef\u7528\u3002\u8bf7\u91cd\u65b0\u6253\u5f00\u53d6\u666f\u5668\u3002"
                    )
                } else null,
                sensorOrientation = status.sensorOrientation,
                front = status.front,
            )
        }
    }

    // Rebuilds the whole published State from current values; called after each change that
    // observers must see.
    private fun changed() {
        _state.value = State(
            startAuthority(), eligibility.fencePending, ready,
            recoveryRequired, registry.current() != null, idleReleased,
            lastStopReason, lastInvalidation, failure, stopUnconfirmed,
            microphoneBlock(), sound
        )
    }
    val promotionPending: Boolean get() = synchronized(requestLock) { pending != null }
    // True when a stop is overdue or a failure names an unconfirmed hardware or preparation stop,
    // but only while the sensor has not been seen stopped.
    val stopUnconfirmed: Boolean get() = (stopOverdue ||
        failure?.contains("hardware_stop_unconfirmed") == true ||
        failure?.contains("camera_preparation_stop_unconfirmed") == true
            ) && !sensorStopped()
    // Any start in progress, busy platform, attached encoder, unconfirmed stop, pending promotion,
    // or attempt whose stop is not confirmed by a stopped sensor keeps capture live.
    val captureLive: Boolean
        get() = capturing() || !platform.isIdle() ||
            viewfinderHost?.isEncoderAttached() == true ||
            stopUnconfirmed || promotionPending ||
            _attempt.value?.let { !(it.stopped && sensorStopped()) } == true

    // The execution of the current attempt, or null once the attempt is marked stopped.
    val servingExecution: Long?
        get() = _attempt.value?.takeUnless { it.stopped }?.execution

    // True when the stop journal failed and the attempt is stopped or gone.
    val stopUnsaved: Boolean
        get() = stopUncertainty?.contains("stop_journal_unavailable") == true &&
            _attempt.value?.stopped != false

    internal suspend fun recordingSoundEnabled(): Boolean =
        composition?.coordinator?.currentSettings()?.audioEnabled == true

    // Distinct non-null failures joined with ";", for example
    // "deadline_failed;stop_journal_unavailable", or null when both are null.
    val failure: String?
        get() = listOfNotNull(operationFailure, stopUncertainty)
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(";")

    val recoveryOwed: Boolean
        get() = recoveryRequired

    val storageCached: Pair<StorageRoom?, StorageRoom?>
        get() = storageVideo to storageAudio

    private fun stage(name: String) {
        runCatching { onStage?.invoke(name) }
    }

    val admissionEpoch: Long
        get() = epoch.get()

    // Visibility outranks an armed lifetime, so a visible screen reports VISIBLE even while armed.
    fun startAuthority(): StartAuthority = when {
        eligibility.visible -> StartAuthority.VISIBLE
        eligibility.armedLifetime() != null -> StartAuthority.ARMED
        else -> StartAuthority.NONE
    }

    fun microphoneBlock(): MicrophoneBlock? {
        if (!permissions(Manifest.permission.RECORD_AUDIO)) return MicrophoneBlock.PERMISSION
        // Armed without a visible screen and without audio eligibility blocks the microphone even
        // with permission.
        if (!eligibility.visible && eligibility.armedLifetime() != null && !eligibility.audioEligible)
            return MicrophoneBlock.ARMED_WITHOUT_MICROPHONE
        // A failing ownership probe counts as an owned microphone.
        val microphoneOwner = runCatching { optionalMicrophoneOwned() }.getOrDefault(true)
        if (microphoneOwner) return MicrophoneBlock.VOICEOVER
        return null
    }

    // Turns the planner state into a refusal code and logs it. READY with choices gives
    // no_common_catalog_entry; READY without choices gives no_validated_encoder_in_catalog;
    // another stage with reason measure_timeout gives encoder_measurement_timeout.
    private fun planRefusal(stage: CapturePlans.Stage?): String {
        val plansReason = plans?.status?.value?.reason
        val reason =
            when {
                stage == CapturePlans.Stage.READY && plans?.hasChoices == true ->
                    "no_common_catalog_entry"
                stage != CapturePlans.Stage.READY &&
                    plansReason != "no_validated_encoder_in_catalog" ->
                    when (plansReason) {
                        "measure_timeout" -> "encoder_measurement_timeout"
                        "capability_measurement_or_storage_failed" ->
                            "encoder_measurement_failed"
                        else -> "camera_unavailable"
                    }
                else -> "no_validated_encoder_in_catalog"
            }
        runCatching {
            planRefusalLog(
                "CODEC_PLAN_DIAG refusal reason=$reason stage=${stage ?: "none"} " +
                    "plansReason=${plansReason ?: "none"} choices=${plans?.hasChoices == true}"
            )
        }
        return reason
    }

    // Returns the new epoch. Every start admitted under an older epoch fails its next check.
    fun invalidateAdmission(reason: String = "capture_admission_invalidated"): Long {
        val new = raiseFence(reason)
        changed()
        wake()
        return new
    }

    // Under requestLock it bumps the epoch, drops the pending request, records the reason and
    // marks the attempt stopped. Outside the lock it requires recovery, ends warm-ups regardless
    // of demand and schedules settlement.
    private fun raiseFence(reason: String): Long =
        synchronized(requestLock) {
            val erased = epoch.incrementAndGet()
            pending = null
            operationFailure = reason
            lastInvalidation = reason
            idleReleased = false
            // compareAndSet retries if the attempt was replaced concurrently, so whichever attempt
            // is current ends up stopped.
            while (true) {
                val current = _attempt.value ?: break
                if (_attempt.compareAndSet(current, current.copy(stopped = true))) break
            }
            erased
        }.also { recoveryRequired = true; endObsoleteWarmUp(fenced = true); settle() }

    // A pending promotion, a running prepare, or a held preparation each count as capturing.
    private fun capturing(): Boolean =
        synchronized(requestLock) { pending != null || preparations > 0 } || preparationHeld

    // Ready for an immediate start: authority, no pending fence, camera permission, room for
    // video, no owed recovery, and plans READY.
    val ready: Boolean
        get() =
            startAuthority() != StartAuthority.NONE &&
                !eligibility.fencePending &&
                permissions(Manifest.permission.CAMERA) &&
                storageVideo == StorageRoom.OK &&
                !recoveryRequired &&
                plans?.status?.value?.stage == CapturePlans.Stage.READY

    // Commands are accepted with start authority or while the platform is still busy, so a running
    // capture can still be stopped.
    fun mayReceiveCommands(): Boolean =
        startAuthority() != StartAuthority.NONE || !platform.isIdle()

    // Showing prepares a visible viewfinder and warms up; hiding hides the viewfinder and ends
    // warm-ups whose owner no longer holds.
    fun visible(value: Boolean) {
        eligibility.visible(value)
        if (!value) {
            previewHandle?.let { setViewfinderVisible(it, false) }
        } else previewHandle?.let { handle ->
            if (handle.visible) prepareViewfinder(handle)
        }
        if (value) warmIfCold(WarmOwner.Screen) else endObsoleteWarmUp()
        changed()
        wake()
    }

    // Obsolete warm-ups end first. A new lifetime warm-up starts only while the screen is also
    // visible.
    override fun availabilityChanged() {
        endObsoleteWarmUp()
        val lifetime = eligibility.armedLifetime()
        if (lifetime != null && eligibility.visible) warmIfCold(WarmOwner.Lifetime(lifetime))
        changed(); wake()
    }

    fun wake() { wakes.trySend(Unit) }

    // Retries pending time repair on the domain and wakes the driver.
    suspend fun mappingCommitted() { domain?.retryPendingTime(); wake() }

    // Returns the pending request only if its id matches, it was made under the current epoch and
    // promotion is still allowed; otherwise null.
    fun promotionRequest(id: Long): PromotionRequest? = synchronized(requestLock) {
        val request = pending ?: return@synchronized null
        if (request.id == id && request.epoch == epoch.get() && eligibility.mayRequestPromotion) request else null
    }

    // Compares identity with the current pending request, so a request replaced under the same id
    // is refused, and re-checks permissions.
    fun promotionStillAllowed(request: PromotionRequest): Boolean =
        promotionRequest(request.id) === request &&
            runCatching { checkPermissions(request.microphone, request.mediaProjection) }.isSuccess

    // Must run before attach: it reads the active journal and records its demand and preview keys
    // as the baseline for ownDemand.
    suspend fun establishRestoredDemand(composition: CameraComposition) {
        check(composition.mount === mount)
        check(domain == null) { "restored demand is established before attachment" }
        val snapshot = composition.journal.read(CameraJournalScope.ACTIVE)
        restoredDemand = snapshot.intervals.keys.toSet()
        restoredPreviews = snapshot.previews.keys.toSet()
    }

    // Attaching twice with the same composition is a no-op; a different composition fails the
    // check.
    fun attach(composition: CameraComposition) {
        synchronized(requestLock) {
            check(composition.mount === mount)
            check(composition.startPreparation === startPreparation) { "actual start preparation required" }
            check(restoredDemand != null) { "restored demand not established" }
            val existing = this.composition
            if (existing != null) {
                check(existing === composition)
                return
            }
            this.composition = composition
            install(CaptureDomain(composition, this))
        }
    }

    // Installs a domain with an explicit baseline, bypassing the composition checks of attach.
    internal fun attachForTest(value: Domain, restored: Set<RunKey> = emptySet()) =
        synchronized(requestLock) {
            check(domain == null)
            restoredDemand = restored
            install(value)
        }

    val attached: Boolean
        get() = domain != null

    // Starts the driver loop and warms up at once for a visible screen.
    private fun install(value: Domain) {
        domain = value
        driver = processScope.launch { drive(value) }
        // Warm up at once when the screen is already visible.
        if (eligibility.visible) warmIfCold(WarmOwner.Screen)
    }

    // Driver loop. Each pass checks storage, attempts recovery, reads a look to track demand,
    // warm-ups and failure phases, ticks due deadlines and pending expiries at most every
    // MIN_TICK_MS, and releases idle hardware. It then publishes state and waits for a wake or the
    // nearest deadline.
    private suspend fun drive(installed: Domain) {
        // Deadline seen on an earlier pass; once it has passed, the next look ticks at its own time.
        var dueAtMs: Long? = null
        // Ticks are spaced at least 250 ms apart on the controller clock.
        var lastAgedMs = Long.MIN_VALUE / 2
        // Set after a tick caused by a pending expiry; if that expiry is still due on the next
        // pass, further ticks for it wait a minute.
        var pendingTicked = false
        var pendingRetryAtMs = Long.MIN_VALUE
        while (true) {
            var waitMs: Long? = null
            try {
                observeStorage()
                // Recovery is attempted only with start authority; a pending fence or an
                // unconfirmed recovery retries after RETRY_MS.
                if (recoveryRequired && startAuthority() != StartAuthority.NONE) {
                    if (eligibility.fencePending || !recoverOnce(installed)) {
                        waitMs = RETRY_MS
                    }
                }
                val look = installed.look()
                PoseBattery.count("drive.look")
                if (look != null) {
                    liveDemand = look.demand
                    livePreviews = look.previews
                    endObsoleteWarmUp()
                    // Demand that is waiting for warm-up can end a higher-rung warm-up first and
                    // then starts a warm-up it owns.
                    if (demandNeedsWarmUp()) {
                        endHigherRungWarmUp()
                        warmIfCold(WarmOwner.Demand)
                    }
                    // A failed or recovering sensor requires recovery, and the wake makes the next
                    // pass try it at once.
                    if (look.phase == SensorPhase.FAILED ||
                        look.phase == SensorPhase.RECOVERING
                    ) {
                        if (!recoveryRequired) {
                            recoveryRequired = true
                            wake()
                        }
                    }
                    // dueAtMs remembers a deadline seen earlier. Once it has passed, the tick
                    // fires even if the look now reports a later deadline.
                    val isDue = dueAtMs != null && dueAtMs <= look.nowElapsedMs
                    val fireAt = if (isDue) look.nowElapsedMs else look.nextDeadlineMs

                    // For example, a deadline due at look time 10000 with the last tick 100 ms
                    // earlier does not tick; the loop waits the remaining 150 ms. A tick restarts
                    // the pass with a fresh look.
                    if (fireAt != null && fireAt <= look.nowElapsedMs) {
                        val age = nowElapsedMs() - lastAgedMs
                        if (age >= MIN_TICK_MS) {
                            PoseBattery.count("drive.tick")
                            runCatching { installed.tick() }.onFailure {
                                if (it is CancellationException) throw it
                                operationFailure = "deadline_failed"
                            }
                            lastAgedMs = nowElapsedMs()
                            dueAtMs = null
                            continue
                        }
                        waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(MIN_TICK_MS - age)
                    } else {
                        dueAtMs = fireAt
                        if (fireAt != null) {
                            waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(fireAt - look.nowElapsedMs)
                                .coerceAtMost(MAX_SLEEP_MS)
                        }
                    }
                    // The pending expiry is ticked when due, and again only after PENDING_RETRY_MS
                    // if it is still due on the pass after a tick.
                    val expiryMs = look.pendingExpiryMs
                    if (expiryMs != null && expiryMs <= look.nowElapsedMs) {
                        if (pendingTicked) {
                            pendingTicked = false
                            pendingRetryAtMs = look.nowElapsedMs + PENDING_RETRY_MS
                        }
                    } else {
                        pendingTicked = false
                        pendingRetryAtMs = Long.MIN_VALUE
                    }
                    if (expiryMs != null) {
                        val accountingAt = maxOf(expiryMs, pendingRetryAtMs)
                        if (accountingAt <= look.nowElapsedMs) {
                            val age = nowElapsedMs() - lastAgedMs
                            if (age >= MIN_TICK_MS) {
                                PoseBattery.count("drive.tick")
                                runCatching { installed.tick() }.onFailure {
                                    if (it is CancellationException) throw it
                                    operationFailure = "deadline_failed"
                                }
                                lastAgedMs = nowElapsedMs()
                                pendingTicked = true
                                continue
                            }
                            waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(MIN_TICK_MS - age)
                        } else {
                            waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(accountingAt - look.nowElapsedMs)
                        }
                    }
                } else {
                    // Without a look there is no deadline to wait for; probe again shortly.
                    waitMs = RETRY_MS
                }
                // While a preparation is held, idle release is tried every pass, and the loop
                // wakes at least every MAX_SLEEP_MS until it succeeds.
                if (preparationHeld) {
                    releaseIdle(installed)
                    if (preparationHeld) {
                        waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(MAX_SLEEP_MS)
                    }
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                operationFailure = "deadline_failed"
                waitMs = RETRY_MS
            }
            changed()
            // With start authority the loop wakes at least every 30 s, even with no deadline.
            if (startAuthority() != StartAuthority.NONE) {
                waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(30_000L)
            }
            val waitMillis = waitMs
            // With no wait bound the loop blocks until something calls wake().
            if (waitMillis == null) {
                wakes.receive()
            } else {
                // At least 1 ms, so a zero or negative remainder still waits instead of failing
                // the timeout.
                withTimeoutOrNull(waitMillis.coerceAtLeast(1)) { wakes.receive() }
            }
        }
    }

    // A throwing probe gives UNCHECKED, which evaluate treats as still checking rather than full.
    private fun observeStorage() {
        fun look(audio: Boolean): StorageRoom = try {
            if (storageReserveOk(audio)) StorageRoom.OK else StorageRoom.FULL
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            StorageRoom.UNCHECKED
        }
        storageVideo = look(false)
        storageAudio = look(true)
    }

    // Recovery counts only if the domain reports the sensor STOPPED. A failed time repair is
    // recorded but does not block it, and an epoch that moved during recovery leaves it owed.
    private suspend fun recoverOnce(installed: Domain): Boolean {
        val admitted = epoch.get()
        val observed = try {
            installed.recover()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SensorProbe.UNKNOWN
        }
        if (observed != SensorProbe.STOPPED) {
            operationFailure = "local_recovery_unconfirmed"
            return false
        }
        try {
            installed.retryPendingTime()
            requestTime?.invoke()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            operationFailure = "time_repair_failed"
        }
        // A newer epoch supersedes this recovery.
        if (epoch.get() != admitted) return false
        recoveryRequired = false
        runCatching { afterRecovery?.invoke() }
        wake()
        return true
    }

    // True only with start authority, when some member asked under the current epoch has demand or
    // a preview present in the latest look; meeting members never count.
    private fun demandNeedsWarmUp(): Boolean {
        if (startAuthority() == StartAuthority.NONE) return false
        val current = epoch.get()
        val live = liveDemand
        return waiting.any { (key, value) ->
            value.askedEpoch == current && when (key) {
                is CaptureDemandId.Run -> live?.contains(key.key) == true
                is CaptureDemandId.Preview -> livePreviews?.contains(key.key) == true
                is CaptureDemandId.Meeting -> false
            }
        }
    }

    // A warm-up continues while live demand needs it (unless demandCounts is false) or while its
    // owner still holds: the screen is visible and idle, or the same armed lifetime is still
    // current.
    private fun warmUpStill(owner: WarmOwner, demandCounts: Boolean = true): Boolean =
        (demandCounts && demandNeedsWarmUp()) || when (owner) {
            WarmOwner.Screen -> eligibility.visible && platform.isIdle()
            is WarmOwner.Lifetime -> eligibility.visible && platform.isIdle() &&
                eligibility.armedLifetime() == owner.armed
            WarmOwner.Demand -> false
        }

    // Cancels the running warm-up when the planner is still warming but already has choices. The
    // return inside synchronized leaves the function when there is nothing to cancel.
    private fun endHigherRungWarmUp() {
        val planner = plans ?: return
        if (planner.status.value.stage == CapturePlans.Stage.WARMING && planner.hasChoices) {
            val warm = synchronized(requestLock) {
                val warm = this.warm
                if (warm == null || warm.cancelled) return
                warm.cancelled = true
                warm
            }
            warm.job.cancel()
        }
    }

    // Cancels the warm-up and drops the queued owner once they are no longer warranted. A fence
    // ignores demand, so only owner conditions can keep them.
    private fun endObsoleteWarmUp(fenced: Boolean = false) {
        val warm = synchronized(requestLock) {
            val next = warmNext
            if (next != null && !warmUpStill(next, !fenced)) warmNext = null
            val warm = this.warm
            if (warm == null || warm.cancelled || warmUpStill(warm.owner, !fenced)) return
            warm.cancelled = true
            warm
        }
        warm.job.cancel()
    }

    // Starts a warm-up for owner unless the plans are ready (for demand, even with a higher rung
    // pending), the owner no longer warrants it, or the platform is busy. A failed planner is not
    // retried for demand.
    private fun warmIfCold(owner: WarmOwner) {
        val planner = plans ?: return
        val stage = planner.status.value.stage
        if (stage == CapturePlans.Stage.READY && (!planner.higherPending || owner == WarmOwner.Demand) ||
            !warmUpStill(owner) || !platform.isIdle()
        ) return
        if (stage == CapturePlans.Stage.FAILED && owner == WarmOwner.Demand) return
        synchronized(requestLock) {
            val warm = this.warm
            if (warm == null) {
                val up = WarmUp(owner)
                // The job starts lazily, so warm and its completion handler are in place before it
                // can run and finish.
                up.job = processScope.launch(start = CoroutineStart.LAZY) {
                    try {
                        planner.warm(
                            awaitImportEncoderRelease,
                            { !demandNeedsWarmUp() && warmUpStill(owner, false) },
                            { warmUpStill(owner) },
                        )
                    } finally {
                        // The driver is woken when warm-up ends, success or not, so waiting
                        // admissions are evaluated again.
                        wake()
                    }
                }
                this.warm = up
                val published = warmUpPublished
                runCatching { published?.invoke() }
                up.job.invokeOnCompletion { warmUpEnded(up) }
                up.job.start()
                return
            }
            // A cancelled warm-up is still winding down; run this owner after it ends.
            if (warm.cancelled) warmNext = owner
        }
    }

    // Clears warm only if it is still this warm-up, then starts the owner queued meanwhile, if
    // any.
    private fun warmUpEnded(ended: WarmUp) {
        val again = synchronized(requestLock) {
            if (warm === ended) warm = null
            val again = warmNext
            warmNext = null
            again
        }
        if (again != null) warmIfCold(again)
    }

    // Polls every BARRIER_LOOK_MS while the start fence is pending, failing as soon as the epoch
    // moves, authority is lost or the permit is revoked.
    private suspend fun awaitStartBarrier(admitted: Long, permit: RecorderStartPermit) {
        while (eligibility.fencePending) {
            checkAuthority(admitted)
            check(permit.isValid) { "revoked start permit" }
            delay(BARRIER_LOOK_MS)
        }
    }

    // Runs one start. Under the foreground reservation and serial lock it publishes a pending
    // promotion and attempt, promotes, prepares camera or screen hardware when the sensor is
    // stopped, waits for the import encoder and runs effect. It returns true only if effect ran;
    // failures are recorded in operationFailure.
    suspend fun prepare(permit: RecorderStartPermit, effect: () -> Unit): Boolean {
        // The epoch at entry is the authority this start is checked against.
        val admitted = epoch.get()
        val job = coroutineContext[Job]
        // Counted before any wait, so idle release and service release stay away for the whole
        // call.
        synchronized(requestLock) { preparations++ }
        liveTicks.update { it + 1L }
        // Announces the recording to the call arbiter. A PreemptCall answer must release the media
        // before the hardware is touched, and a throwing arbiter is ignored.
        val call = try { calls?.onPoseRequest(if (permit.selection.plan.source == CaptureSource.SCREEN) PoseRequestKind.SCREEN_RECORDING else PoseRequestKind.CAMERA_RECORDING) } catch (_: Throwable) { null }
        syncPower()
        var began = false
        try {
            return foreground.reserve().use {
                serial.withLock {
                    var touched = false
                    var issued = false
                    // Re-validates the job and the start authority between hardware steps.
                    val checkpoint = {
                        job?.ensureActive()
                        checkStart(admitted, permit, true)
                    }
                    // A preparation touched but never issued releases the held flag, so a failed
                    // start does not keep the camera held.
                    fun retire() {
                        if (touched && !issued) preparationHeld = false
                    }
                    var prepared = false
                    // Loops only when StartHeld is thrown, that is while the start fence is
                    // pending; other failures leave the loop with false.
                    while (true) {
                        try {
                            job?.ensureActive()
                            checkAuthority(admitted)
                            check(permit.isValid) { "revoked start permit" }
                            awaitStartBarrier(admitted, permit)
                            try {
                                job?.ensureActive()
                                checkStart(admitted, permit, false)
                                val currentDomain = checkNotNull(domain) { "capture domain unavailable" }
                                val audio = permit.selection.plan.microphoneRequired
                                stage("promotion")
                                val projection = permit.selection.plan.source == CaptureSource.SCREEN
                                val id = requests.incrementAndGet()
                                val journalMark = currentDomain.mark()
                                // The last argument marks whether the camera is required: always
                                // for camera runs, and for screen runs only when the screen engine
                                // uses the camera.
                                val promotionRequest = PromotionRequest(id, audio, admitted, journalMark, projection, !projection || screen?.usesCamera == true)
                                synchronized(requestLock) {
                                    checkAuthority(admitted)
                                    pending = promotionRequest
                                    val value = _attempt.value?.takeUnless { it.stopped }
                                    // A new attempt is created only when the current live attempt
                                    // belongs to another execution, so retries of one execution
                                    // keep their attempt serial.
                                    if (value?.execution != permit.executionId) _attempt.value = Attempt(attemptSerial.incrementAndGet(), registry.current()?.generation ?: 0L, promotionRequest.mark, permit.executionId)
                                }
                                changed()
                                val promoted = foreground.ensurePromoted(audio, projection, !projection || screen?.usesCamera == true)
                                // Any other outcome aborts the start with its label in the
                                // failure.
                                check(promoted is CaptureForegroundGate.Outcome.Promoted) { "promotion refused:${promoted.label}" }
                                checkpoint()
                                // Hardware is prepared only from a stopped sensor. An active
                                // sensor goes straight to the start, and an unknown probe aborts.
                                when (currentDomain.sensor()) {
                                    SensorProbe.STOPPED -> {
                                        touched = true
                                        preparationHeld = true
                                        liveTicks.update { it + 1L }
                                        stage("hardware")
                                        check(!disposed.get()) { "capture controller disposed" }
                                        (call as? PoseRequestAnswer.PreemptCall)?.let {
                                            // A call that does not prove release is recorded but
                                            // does not abort; the checkpoint afterwards still
                                            // re-validates the start.
                                            if (!callReleased(it)) {
                                                operationFailure = "call_media_release_unproved"
                                                changed()
                                            }
                                            checkpoint()
                                        }
                                        if (!projection) {
                                            val front = recordingFront(permit)
                                            viewfinderHost?.front = front
                                            prepareHardware(permit.selection, checkpoint)
                                        } else {
                                            checkNotNull(screen).prepare()
                                            checkpoint()
                                        }
                                    }
                                    SensorProbe.ACTIVE -> Unit
                                    SensorProbe.UNKNOWN -> error("sensor admission unconfirmed")
                                }
                                // The start waits for the import encoder to be released, then
                                // re-checks authority before effect.
                                awaitImportEncoderRelease()
                                checkpoint()
                                stage("start")
                                effect()
                                issued = true
                                began = true
                                idleReleased = false
                                idleSinceMs = null
                                lastUseMs = nowElapsedMs()
                                // State is published only if the epoch is unchanged; a fenced
                                // start has run effect but is not recorded in started.
                                synchronized(requestLock) {
                                    // A preempt or reset since admission leaves the new state unpublished.
                                    if (epoch.get() == admitted) {
                                        started = Started(promoted.generation, permit.executionId, audio, admitted, projection)
                                        _attempt.update { attempt ->
                                            if (attempt != null && attempt.execution == permit.executionId) attempt.copy(generation = promoted.generation) else attempt
                                        }
                                    }
                                }
                                prepared = true
                                break
                            } catch (_: StartHeld) {
                                // Held behind the start fence; retry from the top.
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The exception message, or the class name when there is none, becomes
                            // the published failure.
                            operationFailure = e.message ?: e::class.java.simpleName
                            break
                        } finally {
                            retire()
                            // The pending request is cleared on every exit from the loop, so
                            // promotion cannot be requested for a finished start.
                            synchronized(requestLock) { pending = null }
                        }
                    }
                    prepared
                }
            }
        } finally {
            synchronized(requestLock) { preparations-- }
            liveTicks.update { it + 1L }
            // A start that never began ends an unfinished screen run as failed and settles; a
            // begun start only syncs power.
            if (!began) { if (permit.selection.plan.source == CaptureSource.SCREEN) screen?.finished(false); settle() } else syncPower()
            wake()
        }
    }

    // Thrown by checkStart while the fence is pending; prepare catches it and retries from the top
    // of its loop.
    private class StartHeld : IllegalStateException("start held behind the start fence")

    /** Aborts if the job was cancelled, then checks that the start is still admitted. */
    private fun admitStart(job: Job?, controller: CaptureController, sessionsAtEntry: Long, startToken: RecorderStartPermit) {
        job?.ensureActive()
        controller.checkStart(sessionsAtEntry, startToken)
    }

    /** Drops a touched but never issued preparation, unless the sensor is still active. */
    private fun retirePreparation(
        touched: Ref.BooleanRef,
        issued: Ref.BooleanRef,
        controller: CaptureController,
    ) {
        if (touched.element && !issued.element) {
            val dead = runCatching { controller.domain?.sensor() }.getOrNull() != video.pose.core.interval.SensorProbe.ACTIVE
            if (dead) {
                controller.preparationHeld = false
                controller.liveTicks.update { it + 1L }
                runCatching { controller.stopPreparation() }
                    .onFailure { controller.operationFailure = "camera_preparation_stop_unconfirmed" }
            }
        }
        touched.element = false
    }

    /**
     * Frees the camera once the domain has stayed idle for [idleGraceMs], counted from the later of
     * when idleness was first seen and the last use. Idleness is observed again, and the epoch,
     * pending promotion, preparations and foreground admissions are re-checked under the serial
     * lock before releasing. The domain itself is not closed here; preparation is stopped only
     * when preview is not wanted.
     */
    private suspend fun releaseIdle(installed: Domain): Boolean {
        val now = nowElapsedMs()
        val observed = observedIdle(installed)
        if (!observed) {
            idleSinceMs = null
            return false
        }
        // Idleness is dated from its first observation. For example, idle since 5000 with last use
        // 8000 and a 10000 ms grace releases no earlier than 18000.
        val since = idleSinceMs ?: now.also { idleSinceMs = it }
        if (now - maxOf(since, lastUseMs) < idleGraceMs) return false
        val expectedEpoch = epoch.get()
        val adm = try {
            foreground.idleSnapshot()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        return try {
            if (!observedIdle(installed)) {
                idleSinceMs = null
                return false
            }
            // Does not wait for the lock: a held lock means hardware is in use, and a later pass
            // retries.
            if (!serial.tryLock()) return false
            try {
                val freed = synchronized(requestLock) {
                    // An epoch change, pending promotion, running prepare or changed foreground
                    // admissions since the snapshot cancel the release.
                    if (epoch.get() != expectedEpoch || pending != null || preparations > 0 ||
                        foreground.admissionsChangedSince(adm)
                    ) return@synchronized false
                    preparationHeld = false
                    liveTicks.update { it + 1L }
                    idleReleased = true
                    idleSinceMs = null
                    _attempt.value = null
                    true
                }
                if (freed) {
                    if (!previewWanted()) {
                        runCatching { stopPreparation() }
                            .onFailure { operationFailure = "camera_preparation_stop_unconfirmed" }
                    }
                    settle()
                }
                freed
            } finally {
                serial.unlock()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** Idle only if the platform is idle, the sensor is stopped and the domain reports idle; errors count as busy. */
    private suspend fun observedIdle(installed: Domain): Boolean {
        try {
            if (!platform.isIdle()) return false
            if (installed.sensor() != video.pose.core.interval.SensorProbe.STOPPED) return false
            return installed.idle()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
    }

    // Fences background starts against the caller's stop mark. A newer stop yields STOPPED, a
    // legitimate running capture EXTENDED, demand beyond the restored baseline CAPTURE_PENDING.
    // Otherwise admission is invalidated, the domain fenced and preparation stopped, yielding
    // ESTABLISHED with the new revision, or FAILED.
    override suspend fun establishStartFence(since: BackgroundAvailability.StopMark): BackgroundAvailability.FenceResult {
        fun result(
            fence: BackgroundAvailability.Fence,
            mark: BackgroundAvailability.StopMark? = null,
        ) = BackgroundAvailability.FenceResult(fence, mark)

        val installed = domain ?: return result(BackgroundAvailability.Fence.FAILED)
        return try {
            val now = stopMark() ?: return result(BackgroundAvailability.Fence.FAILED)
            // A stop landed since the caller's mark.
            if (now != since) return result(BackgroundAvailability.Fence.STOPPED)
            if (legitimateCapture(installed)) return result(BackgroundAvailability.Fence.EXTENDED, since)
            if (ownDemand(installed)) return result(BackgroundAvailability.Fence.CAPTURE_PENDING)
            invalidateAdmission("background_availability_fence")
            val revision = installed.fence()
            preparationHeld = false
            liveTicks.update { it + 1 }
            if (runCatching { stopPreparation() }.exceptionOrNull() != null) {
                operationFailure = "camera_preparation_stop_unconfirmed"
            }
            if (revision == null) {
                result(BackgroundAvailability.Fence.FAILED)
            } else {
                result(
                    BackgroundAvailability.Fence.ESTABLISHED,
                    BackgroundAvailability.StopMark(revision, since.localStops),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            result(BackgroundAvailability.Fence.FAILED)
        }
    }

    // Null without a domain or a journal mark. The mark pairs the journal's stop fence with the
    // local stop count.
    override suspend fun stopMark(): BackgroundAvailability.StopMark? {
        val installed = domain ?: return null
        // Commit pending stops before reading the journal mark.
        installed.stopCommitted()
        val mark = installed.mark() ?: return null
        return BackgroundAvailability.StopMark(mark.stopFence, localStops.get())
    }

    val localStopCount: Long
        get() = localStops.get()

    // Whether the capture this controller started is still live and in the
    // foreground under the current promotion.
    private suspend fun legitimateCapture(op: Domain): Boolean {
        val mine = started ?: return false
        val over = _attempt.value ?: return false
        return !over.stopped &&
            mine.epoch == epoch.get() &&
            registry.current()?.generation == mine.generation &&
            foreground.permits(mine.audio, mine.projection) &&
            op.runningExecution() == mine.executionId &&
            over.execution == mine.executionId &&
            op.sensor() == SensorProbe.ACTIVE
    }

    // Demand or previews beyond the restored baseline; false until the
    // baseline is known.
    private suspend fun ownDemand(op: Domain): Boolean {
        val own = restoredDemand ?: return false
        return op.demand()?.any { it !in own } == true ||
            op.previews()?.any { it !in restoredPreviews.orEmpty() } == true
    }

    fun standbyPass() = wake()

    // Idle platform and a sensor probe that is stopped, absent or failing.
    fun sensorStopped(): Boolean {
        if (!platform.isIdle()) return false
        val probe = runCatching { domain?.sensor() }.getOrNull()
        return probe == null || probe == SensorProbe.STOPPED
    }

    // Usable only while the registry's current promotion has this generation and the foreground
    // gate agrees.
    fun promotionUsable(generation: Long): Boolean =
        registry.current()?.generation == generation &&
            foreground.usable(generation)

    // Busy while capturing, while a settlement job runs, or while the sensor is not seen stopped.
    internal fun captureBusy(): Boolean =
        capturing() || synchronized(requestLock) { tail != null } || !sensorStopped()

    fun syncPower() {
        power?.sync("capture") { capturing() }
    }

    // Settles only when the handed-back generation is still current; older generations are
    // ignored.
    fun handBack(generation: Long) {
        if (registry.current()?.generation == generation) {
            settle()
        }
    }

    // Coalesces requests: the count always rises, but a new job starts only when none runs. The
    // running job sees the rise through settlementEnded and keeps going.
    fun settle() {
        val job = synchronized(requestLock) {
            settleRequests += 1
            if (tail == null) {
                processScope.launch(start = CoroutineStart.LAZY) {
                    settlement()
                }.also { tail = it }
            } else null
        }
        if (job != null) {
            job.invokeOnCompletion {
                synchronized(requestLock) {
                    if (tail == job) tail = null
                }
                syncPower()
                changed()
            }
            job.start()
        }
    }

    // Polls until the sensor has stopped, then releases the foreground service once the
    // terminal state was delivered or its delivery window has run out.
    private suspend fun settlement() {
        syncPower()
        val began = nowElapsedMs()
        var stopped: Long? = null
        while (true) {
            val seen = synchronized(requestLock) { settleRequests }
            val now = nowElapsedMs()
            if (!sensorStopped()) {
                stopped = null
                stopRequestedAtMs?.let {
                    if (now - it >= STOP_CONFIRM_MS && !stopOverdue) {
                        stopOverdue = true
                        changed()
                    }
                }
            } else {
                if (stopOverdue) {
                    stopOverdue = false
                    changed()
                }
                stopRequestedAtMs = null
                val at = stopped ?: now.also { stopped = it }
                val promotion = registry.current()
                // This controller already released this generation, or a start is still in
                // progress; either way the service is not stopped again here.
                val owned = capturing() || synchronized(requestLock) {
                    promotion != null && promotion.generation == releasedGeneration
                }
                // With no promotion, an owned one, or one held by the armed lifetime, settlement
                // just ends; otherwise it waits for terminal delivery and stops the service.
                if (
                    promotion == null ||
                    owned ||
                    eligibility.armedGeneration() == promotion.generation
                ) {
                    if (settlementEnded(seen)) return
                } else {
                    val idle = foreground.idleSnapshot()
                    // Delivery time left since the stop was seen. For example, a stop seen 12000
                    // ms ago with a 30000 ms window leaves 18000 ms; a timeout or a spent window
                    // counts as delivered.
                    val left = terminalDeliveryMaxMs - (now - at)
                    // A timed-out delivery counts as delivered.
                    val delivered = if (left > 0L) {
                        withTimeoutOrNull(left) {
                            runCatching { terminalStateDelivered() }.getOrDefault(false)
                        } ?: true
                    } else true
                    if (delivered && stopService(promotion.generation, idle)) {
                        if (settlementEnded(seen)) return
                    }
                }
            }
            // Only when no stop has been seen for STOP_WATCH_MS does polling slow to
            // SETTLE_SLOW_PASS_MS.
            val overdue = stopped == null && nowElapsedMs() - began >= STOP_WATCH_MS
            delay(if (overdue) SETTLE_SLOW_PASS_MS else SETTLE_PASS_MS)
        }
    }
    // Ends settlement only if no settle call arrived since the pass read the counter; otherwise
    // the loop runs another pass.
    private fun settlementEnded(seen: Long) = synchronized(requestLock) {
        if (settleRequests == seen) {
            tail = null
            true
        } else false
    }

    // Returns true when the service for this generation is released or no longer current.
    private fun stopService(
        generation: Long,
        snapshot: CaptureForegroundGate.IdleSnapshot,
    ): Boolean {
        // Refuses while any start or held preparation exists or the armed lifetime holds the
        // generation, and counts a generation that is no longer current as done. Otherwise it asks
        // the gate to stop if idle and records the released generation.
        val own = synchronized(requestLock) {
            when {
                pending != null || preparations > 0 || preparationHeld -> false
                eligibility.armedGeneration() == generation -> false
                registry.current()?.generation != generation -> return true
                else -> foreground.stopIfIdle(snapshot, true, Long.MAX_VALUE, 0L)
                    .also { if (it) releasedGeneration = generation }
            }
        }
        if (!own) return false
        runCatching { releaseService(generation) }.onFailure {
            operationFailure = "foreground_service_stop_unconfirmed"
        }
        return true
    }
    // The journal failure is kept in stopUncertainty, so failure and stopUnsaved report it until
    // something replaces it.
    internal fun stopJournalFailed(hardwareFailed: Boolean) {
        stopUncertainty = if (hardwareFailed) {
            "hardware_stop_unconfirmed;stop_journal_unavailable"
        } else {
            "stop_journal_unavailable"
        }
    }

    // Stops everything: the viewfinder, the epoch fence, an emergency stop of the domain, the
    // screen run and preparation. Each failure is recorded instead of thrown, so every later step
    // still runs.
    override fun safetyStop(reason: String) {
        stopViewfinder()
        localStops.incrementAndGet()
        lastStopReason = reason
        stopRequestedAtMs = nowElapsedMs()
        raiseFence(reason)
        domain?.let { runCatching(it::emergencyStop).onFailure {
            stopUncertainty = "hardware_stop_unconfirmed"
        } }
        screen?.finished()
        preparationHeld = false
        liveTicks.update { it + 1 }
        runCatching(stopPreparation).onFailure {
            operationFailure = "camera_preparation_stop_unconfirmed"
        }
        syncPower()
        changed()
        wake()
    }

    // Destruction of a service this controller released is expected; otherwise, if it was the
    // current generation, capture is stopped. The registry is told in both cases.
    fun serviceDestroyed(generation: Long) {
        val confirmed = synchronized(requestLock) {
            releasedGeneration == generation
        }
        if (!confirmed && registry.current()?.generation == generation) {
            safetyStop("service_destroyed")
        }
        registry.demoted(generation, "destroyed")
    }

    // Fails with "start fenced by STOP" when the epoch moved, or with the noAuthority reason when
    // authority is NONE.
    private fun checkAuthority(admitted: Long): StartAuthority {
        if (epoch.get() != admitted) error("start fenced by STOP")
        return startAuthority().takeIf { it != StartAuthority.NONE }
            ?: error(noAuthority())
    }
    // A throwing serviceLost probe counts as not lost, giving camera_not_armed.
    private fun noAuthority() = if (
        runCatching { serviceLost() }.getOrDefault(false)
    ) "camera_service_lost" else "camera_not_armed"

    // Camera permission is required for camera runs and for combined screen runs; microphone
    // permission only when the microphone is required.
    private fun checkPermissions(microphone: Boolean, projection: Boolean = false) {
        if ((!projection || screen?.combined == true) &&
            !permissions(Manifest.permission.CAMERA)
        ) error("camera permission required")
        if (microphone && !permissions(Manifest.permission.RECORD_AUDIO)) {
            error("microphone permission required")
        }
    }

    // Throws unless authority, permit, fence, recovery state, permissions and foreground promotion all allow a start.
    private fun checkStart(admitted: Long, permit: RecorderStartPermit, promoted: Boolean = true) {
        checkAuthority(admitted)
        check(permit.isValid) { "revoked start permit" }
        // A pending fence holds the start instead of failing it; prepare retries after the
        // barrier.
        if (eligibility.fencePending) throw StartHeld()
        check(!recoveryRequired) { "local recovery required" }
        checkPermissions(permit.selection.plan.microphoneRequired, permit.selection.plan.source == CaptureSource.SCREEN)
        check(!permit.selection.plan.microphoneRequired || eligibility.audioEligible) { "microphone_rearm_required" }
        // A screen run only counts as combined when the screen engine reports it.
        check(!promoted || foreground.permits(permit.selection.plan.microphoneRequired, permit.selection.plan.source == CaptureSource.SCREEN,
            permit.selection.plan.source != CaptureSource.SCREEN || screen?.combined == true)
        ) { "promotion lost" }
    }

    // One recording attempt. stopped is set by raiseFence, and idle release clears the attempt
    // altogether. For example, with no execution and a mark at execution 7, it owns 8 but not 7.
    data class Attempt(
        val serial: Long,
        val generation: Long,
        val mark: JournalMark?,
        val execution: Long? = null,
        val stopped: Boolean = false,
    ) {
        // Without a recorded execution, any execution after the journal mark belongs to this attempt.
        fun owns(executionId: Long): Boolean =
            if (execution != null) execution == executionId else mark != null && executionId > mark.executionId
    }

    // What sound an admitted execution asked for, what its plan records, and why sound was
    // withheld, if it was.
    data class Sound(val executionId: Long, val asked: Boolean, val recorded: Boolean, val withheld: MicrophoneBlock?)

    // Published snapshot built by changed(). recoveryOwed defaults to true, so observers assume
    // recovery is owed until the first real snapshot.
    data class State(
        val authority: StartAuthority = StartAuthority.NONE,
        val fencePending: Boolean = false,
        val ready: Boolean = false,
        val recoveryOwed: Boolean = true,
        val promoted: Boolean = false,
        val idleReleased: Boolean = false,
        val lastStopReason: String? = null,
        val lastInvalidation: String? = null,
        val failure: String? = null,
        val stopUnconfirmed: Boolean = false,
        val microphoneBlock: MicrophoneBlock? = null,
        val sound: Sound? = null,
    )

    // A promotion request tied to the epoch it was made under; promotionRequest refuses it once
    // that epoch has passed.
    class PromotionRequest internal constructor(
        val id: Long,
        val microphone: Boolean,
        internal val epoch: Long,
        val mark: JournalMark? = null,
        val mediaProjection: Boolean = false,
        val cameraRequired: Boolean = !mediaProjection,
    )

    // The capture domain the controller drives. Defaults of null and false read as unknown or
    // busy: a domain that does not report idle is never idle-released, and a missing mark fails
    // the start fence.
    interface Domain {
        suspend fun recover(): SensorProbe
        suspend fun previews(): Set<PreviewKey>? = null
        suspend fun fence(): Long? = null
        suspend fun demand(): Set<RunKey>? = null
        suspend fun runningExecution(): Long? = null
        suspend fun mark(): JournalMark? = null
        suspend fun stopCommitted() {}
        suspend fun look(): Look? = null
        suspend fun idle(): Boolean = false
        suspend fun retryPendingTime() {}
        fun sensor(): SensorProbe
        fun emergencyStop()
        suspend fun tick()
    }

    // One observation of the domain: its clock, next deadline, sensor phase, live demand and
    // previews, and any pending promotion expiry.
    class Look(
        val nowElapsedMs: Long,
        val nextDeadlineMs: Long?,
        val phase: SensorPhase,
        val demand: Set<RunKey>,
        val previews: Set<PreviewKey> = emptySet(),
        val pendingExpiryMs: Long? = null,
    )

    /** An execution id with the stop fence a journal write carries. */
    data class JournalMark(val executionId: Long, val stopFence: Long)

    /** A session's camera facing grant. */
    data class LocalFacingGrant(val sessionId: String, val front: Boolean)
    private val captureStateFlow: MutableStateFlow<State> = MutableStateFlow(
        State(),
    )

    // Viewfinder state for the UI. handle identifies the owner, and width and height stay 0 until
    // the host reports geometry.
    data class ViewfinderState(
        val phase: ViewfinderPhase = ViewfinderPhase.CLOSED,
        val handle: ViewfinderHandle? = null,
        val width: Int = 0,
        val height: Int = 0,
        val rotation: Int = 0,
        val surface: Surface? = null,
        val applied: CameraSettingsApplied? = null,
        val cameraInUse: Boolean = false,
        val failure: String? = null,
        val sensorOrientation: Int = 0,
        val front: Boolean = false,
    )

    /** Who holds a warm-up of the camera. */
    private sealed interface WarmOwner {
        data object Demand : WarmOwner

        data class Lifetime(val armed: CaptureEligibility.Armed) : WarmOwner

        data object Screen : WarmOwner
    }
}
