package video.pose.app.camera

import android.Manifest
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.media.CapturePlans
import video.pose.app.media.CaptureTimingStatus
import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraExecutionAdmission
import video.pose.core.interval.CameraExecutionAdmissionOperation
import video.pose.core.interval.CameraExecutionAdmissionRequest
import video.pose.core.interval.CameraExecutionAdmissionResult
import video.pose.core.interval.CaptureDemandId
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorProbe
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSource

class CaptureController(
    private val mount: OriginalsMount,
    private val processScope: CoroutineScope,
    private val permissions: (String) -> Boolean,
    private val requestService: (Long) -> Unit,
    private val prepareHardware: suspend (CaptureSelection, () -> Unit) -> Unit,
    private val platform: CapturePlatform,
    private val registry: ForegroundPromotionRegistry,
    private val stopPreparation: () -> Unit,
    private val releaseService: (Long) -> Unit,
    private val nowElapsedMs: () -> Long,
    private val idleGraceMs: Long,
    val plans: CapturePlans?,
    private val storageReserveOk: ((Boolean) -> Boolean),
    private val optionalMicrophoneOwned: () -> Boolean,
    private val warmUpWaitMs: Long,
    private val viewfinderReleaseWaitMs: Long,
    private val terminalStateDelivered: suspend () -> Boolean,
    private val terminalDeliveryMaxMs: Long,
    val eligibility: CaptureEligibility,
    private val power: CapturePower?,
    private val serviceLost: () -> Boolean,
    private val timingStatus: () -> CaptureTimingStatus,
    private val disposeHardware: () -> Unit,
    private val planRefusalLog: (String) -> Unit,
    private val viewfinderHost: Camera2CaptureHost?,
    private val awaitImportEncoderRelease: suspend () -> Unit,
    val screen: ScreenCaptureEngine?,
) {
    @Volatile
    private var domain: Domain? = null

    private var pending: PromotionRequest? = null

    @Volatile
    private var sound: Sound? = null

    init {
        // Both waits must be positive; construction throws otherwise.
        require(idleGraceMs > 0L && warmUpWaitMs > 0L)
    }

    private val disposed = AtomicBoolean(false)

    private val preview = MutableStateFlow(ViewfinderState())

    val viewfinder: StateFlow<ViewfinderState> = preview

    private val previewTicks = MutableStateFlow(0L)

    // Re-emits the viewfinder's owner whenever the preview ticks.
    private val viewfinderOwnership: Flow<Any> = combine(
        preview.map { it.owner }.distinctUntilChanged(),
        previewTicks,
    ) { owner, ticks -> owner to ticks }

    private val serial = Mutex()

    private val epoch = AtomicLong()

    private val requests = AtomicLong()

    private val requestLock = Any()

    private val liveTicks = MutableStateFlow(0L)

    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state

    private val attemptSerial = AtomicLong()

    private val _attempt = MutableStateFlow<Attempt?>(null)

    val attempt: StateFlow<Attempt?> = _attempt

    private val captureLiveChanges: Flow<Any> = combine(state, viewfinderOwnership, attempt, liveTicks) {
            current, ownership, running, ticks ->
        listOf(current, ownership, running, ticks)
    }

    /**
     * CONFLATED: sends never suspend, and wakes that arrive before the loop reads collapse into
     * one.
     */
    private val wakes = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var recoveryRequired = true

    @Volatile
    private var afterRecovery: () -> Unit = {}

    @Volatile
    private var requestTime: suspend () -> Unit = {}

    private val waiting = ConcurrentHashMap<CaptureDemandId, Wait>()

    @Volatile
    private var liveDemand: Set<RunKey> = emptySet()

    @Volatile
    private var livePreviews: Set<PreviewKey> = emptySet()

    @Volatile
    private var storageVideo = StorageRoom.UNCHECKED

    @Volatile
    private var storageAudio = StorageRoom.UNCHECKED

    @Volatile
    private var warmUpPublished: () -> Unit = {}

    private var restoredPreviews: Set<PreviewKey> = emptySet()

    private val localStops = AtomicLong()

    @Volatile
    private var onStage: (String) -> Unit = {}

    enum class MicrophoneBlock {
        PERMISSION,
        ARMED_WITHOUT_MICROPHONE,
        UNAVAILABLE_AT_START,
        VOICEOVER,
    }

    enum class StartAuthority {
        NONE,
        VISIBLE,
        ARMED,
    }

    enum class StorageRoom {
        OK,
        FULL,
        UNCHECKED,
    }

    /** How long a capture member has been waiting for admission, and in which epoch it last asked. */
    private class Wait(val sinceMs: Long) {
        @Volatile
        var askedEpoch: Long = -1L
    }

    val executionAdmission: CameraExecutionAdmission = object : CameraExecutionAdmission {
        override fun microphoneAvailable(): Boolean = microphoneBlock() == null

        private fun evaluateNo(reason: String): CameraExecutionAdmissionResult.Unavailable =
            CameraExecutionAdmissionResult.Unavailable(reason)

        override fun evaluate(
            request: CameraExecutionAdmissionRequest,
        ): CameraExecutionAdmissionResult {
            val selection = request.selection
            // A screen plan can only be admitted while a screen projection is selected.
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
                // The entry is unknown when there is no selection or no CapturePlans.
                val entry = selection?.let { plans?.entryOf(it.plan) }
                    ?: return evaluateNo("running_stream_entry_unknown")
                // A JOIN with no members is refused, and a member with no receiver counts as
                // unable to decode.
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
            // Waits for members that no longer have a receiver are dropped, so a member that
            // returns later starts a fresh wait.
            waiting.keys.retainAll(request.captureReceivers.keys)
            val block = microphoneBlock()
            // With a selection, its plan decides whether audio is recorded; without one, audio
            // counts only if the next settings ask for it and the microphone is not blocked.
            val audioNeedsRoom = selection?.plan?.audioEnabled ?: (
                request.nextSettings?.audioEnabled == true && block == null
            )
            // Audio capture is checked against the audio reserve, video-only capture against the
            // video reserve.
            val room = if (audioNeedsRoom) storageAudio else storageVideo
            val refusal = when {
                authority == StartAuthority.NONE -> noAuthority()
                // Camera permission is needed only when no screen projection is selected.
                screen?.selected != true && !permissions(Manifest.permission.CAMERA) -> "camera_permission_required"
                audioNeedsRoom && !eligibility.audioEligible -> "microphone_rearm_required"
                audioNeedsRoom && !permissions(Manifest.permission.RECORD_AUDIO) -> "microphone_permission_required"
                room == StorageRoom.FULL -> "storage_reserve_unavailable"
                else -> null
            }
            // Any refusal also clears the waits of every member in the request.
            if (refusal != null) return evaluateDecided(request, evaluateNo(refusal))
            val stage = plans?.status?.value?.stage
            // Returns before any wait is registered, so time spent behind a pending fence never
            // counts toward the warm-up timeout.
            if (eligibility.fencePending) return CameraExecutionAdmissionResult.Warming
            when (room) {
                StorageRoom.OK -> return when {
                    // recoveryRequired starts true, so early requests report Warming until
                    // recovery clears it or the warm-up wait runs out.
                    recoveryRequired ->
                        if (evaluateWaitedMs(now, request) >= warmUpWaitMs) {
                            evaluateDecided(request, evaluateNo("camera_unavailable"))
                        } else {
                            CameraExecutionAdmissionResult.Warming
                        }

                    // Without a selection, a COLD plan set is still treated as warming up rather
                    // than refused.
                    stage == CapturePlans.Stage.WARMING || (selection == null && stage == CapturePlans.Stage.COLD) ->
                        if (evaluateWaitedMs(now, request) >= warmUpWaitMs) {
                            evaluateDecided(request, evaluateNo("warm_up_timeout"))
                        } else {
                            CameraExecutionAdmissionResult.Warming
                        }

                    selection == null -> evaluateDecided(request, evaluateNo(planRefusal(stage)))
                    // A member that has already waited out the warm-up is refused.
                    request.captureMembers.any { member ->
                        val wait = waiting[member]
                        // Only checks waits already registered; a member seen for the first time
                        // here is never refused by this branch.
                        wait != null && now - wait.sinceMs >= warmUpWaitMs
                    } -> evaluateDecided(request, evaluateNo("warm_up_timeout"))

                    else -> {
                        val result = evaluateDecided(request, CameraExecutionAdmissionResult.Admitted)
                        sound = Sound(
                            execution = request.executionId,
                            asked = selection.settings.audioEnabled,
                            recorded = selection.plan.audioEnabled,
                            withheld = when {
                                // Sound is reported withheld only when the selection says so; the
                                // current microphone block is given as the reason when known.
                                !selection.soundWithheld -> null
                                block != null -> block
                                else -> MicrophoneBlock.UNAVAILABLE_AT_START
                            },
                        )
                        // runCatching keeps a failing log call from changing the admission result.
                        runCatching { Log.i("posevideo","CAPTURE_SOUND execution=${request.executionId} asked=${selection.settings.audioEnabled} recorded=${selection.plan.audioEnabled} withheld=${sound?.withheld?.name?.lowercase() ?: "none"} settingsRevision=${selection.settings.revision}") }
                        changed()
                        result
                    }
                }
                StorageRoom.FULL ->
                    return evaluateDecided(request, evaluateNo("storage_reserve_unavailable"))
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
            // Without a boundary uncertainty the planned start cannot be converted, so the wait
            // starts now.
            val bootError = demand.boundaryUncertaintyMs ?: return now
            // The planned start only converts under the boot it was mapped in.
            if (demand.mappedBootId != request.instant.bootId) return now
            val mappedNow = request.instant.elapsedMs
            // Example: start 10_000, bootError 500, mappedNow 8_000 gives owed 1_500, so the wait
            // starts 1_500 ms after now and the waited time stays negative until the run could
            // first begin.
            val owed = (start - bootError - mappedNow).coerceAtLeast(0L)
            return if (owed <= 0L) now else now + owed
        }

        /** Longest wait among the request's members, registering each member on first sight. */
        private fun evaluateWaitedMs(
            now: Long,
            request: CameraExecutionAdmissionRequest,
        ): Long {
            // captureMembers must not be empty, since minOf throws on an empty collection; the
            // result is the earliest start among all members.
            val since = request.captureMembers.minOf { member ->
                val entry = waiting[member] ?: run {
                    val created = Wait(evaluateGraceFrom(now, request, member))
                    wake()
                    // If another thread registered the member first, its Wait is kept and this one
                    // is discarded, so the wait start never moves forward.
                    waiting.putIfAbsent(member, created) ?: created
                }
                // Stamps the epoch this member last asked in, so waits can be matched against a
                // later epoch.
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

    private val foreground = CaptureForegroundGate(
        registry,
        {
            // Throws if no promotion request is pending when the gate asks for one.
            val request = synchronized(requestLock) { checkNotNull(pending) }
            // A STOP since the request advanced the epoch, so the stale start throws instead of
            // requesting the service.
            check(epoch.get() == request.epoch) { "start fenced by STOP" }
            check(eligibility.mayRequestPromotion) { "promotion requires a visible activity" }
            checkPermissions(request.microphone, request.mediaProjection)
            requestService(request.id)
        },
        active = {
            capturing() || domain?.sensor().let { it != null && it != SensorProbe.STOPPED }
        },
        onLost = { reason ->
            if (capturing()) {
                safetyStop("foreground_promotion_lost:$reason")
            }
        },
    )

    private val startPreparation = CaptureStartPreparation(::prepare)
}
