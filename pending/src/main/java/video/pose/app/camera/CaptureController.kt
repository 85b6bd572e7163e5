package video.pose.app.camera

import android.util.Size
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import video.pose.app.calls.MediaArbiter
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.media.CapturePlans
import video.pose.app.media.CaptureTimingStatus
import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraExecutionAdmission
import video.pose.core.interval.CaptureDemandId
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.media.CapturePlatform

class CaptureController {

    /** A started recording, tied to the generation and host epoch it started under. */
    private class Started(
        val generation: Long,
        val executionId: Long,
        /** Whether the microphone joined this execution. */
        val audio: Boolean,
        val epoch: Long,
        val projection: Boolean = false,
    )

    /**
     * UNCHECKED is its own value, so a check that failed or never ran is not read as OK or as
     * FULL.
     */
    enum class StorageRoom { OK, FULL, UNCHECKED }

    private class Wait(val sinceMs: Long) {
        /**
         * Starts at -1L until assigned; volatile so a write on one thread is seen by readers on
         * another.
         */
        @Volatile
        var askedEpoch: Long = -1L
    }

    class ViewfinderHandle {
        @Volatile internal var reaskedAfterRelease = false

        /**
         * A new handle counts as visible until this is set otherwise.
         */
        @Volatile internal var visible = true
    }

    private class WarmUp(val owner: WarmOwner) {
        /**
         * A plain var with no cross-thread visibility guarantee of its own.
         */
        var cancelled = false

        /**
         * Reading job before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var job: Job
    }

    /**
     * All *_MS values are milliseconds. For scale, STOP_WATCH_MS is 600_000 ms, or 10 minutes, and
     * IDLE_RELEASE_GRACE_MS is 10_000 ms, or 10 seconds.
     */
    companion object {
        private const val BARRIER_LOOK_MS = 50L
        /**
         * The reason codes here are plain strings, so anything comparing against them depends on
         * the exact text. Rewording one changes matching, not just what is displayed.
         */
        const val CALL_RELEASE_UNPROVED = "call_media_release_unproved"
        const val ENCODER_MEASUREMENT_FAILED = "encoder_measurement_failed"
        const val ENCODER_MEASUREMENT_TIMEOUT = "encoder_measurement_timeout"
        const val IDLE_RELEASE_GRACE_MS = 10_000L
        const val MAX_SLEEP_MS = 1_000L
        const val MICROPHONE_PERMISSION_REQUIRED = "microphone_permission_required"
        const val MIN_TICK_MS = 250L
        const val NO_COMMON_CATALOG_ENTRY = "no_common_catalog_entry"
        const val NO_VALIDATED_ENCODER_IN_CATALOG = "no_validated_encoder_in_catalog"
        const val PENDING_RETRY_MS = 60_000L
        const val POWER_HOLDER = "capture"
        const val RECEIVER_CANNOT_DECODE_RUNNING_STREAM = "receiver_cannot_decode_running_stream"
        private const val RETRY_MS = 1_000L
        const val RUNNING_STREAM_UNKNOWN = "running_stream_entry_unknown"
        private const val SETTLE_PASS_MS = 250L
        const val SETTLE_SLOW_PASS_MS = 30_000L
        const val STOP_CONFIRM_MS = 5_000L
        const val STOP_WATCH_MS = 600_000L
        const val STORAGE_LOOK_MS = 30_000L
        const val STORAGE_RESERVE = "storage_reserve_unavailable"
        const val STORAGE_UNCHECKED = "storage_check_failed"
        const val TERMINAL_DELIVERY_MAX_MS = 30_000L
        const val WARM_UP_TIMEOUT = "warm_up_timeout"
        const val WARM_UP_WAIT_MS = 15_000L

        /** The camera host's default dispose timeout. */
        private val VIEWFINDER_RELEASE_WAIT_MS: Long = Camera2CaptureHost.Timeouts().disposeMs
    }

    @Volatile
    private lateinit var domain: Domain

    private val terminalStateDelivered: suspend () -> Boolean

    private val serviceLost: () -> Boolean

    private val prepareHardware: suspend (CaptureSelection, () -> Unit) -> Unit

    private val timingStatus: () -> CaptureTimingStatus

    private val disposeHardware: () -> Unit

    private val viewfinderOwnership: Flow<Any>

    private val awaitImportEncoderRelease: suspend () -> Unit

    private val startPreparation: CaptureStartPreparation

    internal val processScope: CoroutineScope

    private val terminalDeliveryMaxMs: Long

    private val warmUpWaitMs: Long

    private val viewfinderReleaseWaitMs: Long

    private var warmNext: WarmOwner? = null

    private val eligibility: CaptureEligibility

    @Volatile
    private var preparationHeld = false

    private var previewPreparation: Job? = null

    @Volatile
    private var localFacing: LocalFacingGrant? = null

    private val viewfinder: StateFlow<ViewfinderState>

    @Volatile
    private var sound: Sound? = null

    @Volatile
    private var pairViewfinder: Size? = null

    private val screen: ScreenCaptureEngine

    private val stopPreparation: () -> Unit

    private var pending: PromotionRequest? = null

    private val registry: ForegroundPromotionRegistry

    private val permissions: (String) -> Boolean

    private val power: CapturePower

    private val requestService: (Long) -> Unit

    private val releaseService: (Long) -> Unit

    private val nowElapsedMs: () -> Long

    private val idleGraceMs: Long

    private var tail: Job? = null

    private val mount: OriginalsMount

    private var warm: WarmUp? = null

    @Volatile
    private var releaseReask: Job? = null

    @Volatile
    private var liveDemand: Set<RunKey>? = null

    private val disposed: AtomicBoolean

    private val wakes: Channel<Unit>

    @Volatile
    private var livePreviews: Set<PreviewKey>? = null

    @Volatile
    private var lastInvalidation: String? = null

    @Volatile
    private var viewfinderFront = false

    @Volatile
    private var lastUseMs = 0L

    @Volatile
    private var lastStopReason: String? = null

    @Volatile
    private var idleReleased = false

    @Volatile
    private var stopOverdue = false

    @Volatile
    private var idleSinceMs: Long? = null

    private val platform: CapturePlatform

    @Volatile
    private var restoredDemand: Set<RunKey>? = null

    private var driver: Job? = null

    private val plans: CapturePlans

    private var settleRequests = 0L

    @Volatile
    private var previewHandle: ViewfinderHandle? = null

    private val storageReserveOk: (Boolean) -> Boolean

    @Volatile
    private var stopRequestedAtMs: Long? = null

    /** The facing of the current recording, keyed by its generation. */
    @Volatile
    private var recordingFacing: Pair<Long, Boolean>? = null

    private val serial: Mutex

    @Volatile
    private var calls: MediaArbiter? = null

    private var composition: CameraComposition? = null

    @Volatile
    private var operationFailure: String? = null

    private var preparations = 0

    @Volatile
    private var previewSurface: Surface? = null

    private var releasedGeneration = 0L

    @Volatile
    private var started: Started? = null

    @Volatile
    internal var stopUncertainty: String? = null

    private val optionalMicrophoneOwned: () -> Boolean

    private val planRefusalLog: (String) -> Unit

    private val viewfinderHost: Camera2CaptureHost

    private val preview: MutableStateFlow<ViewfinderState>

    private val previewTicks: MutableStateFlow<Long>

    private val epoch: AtomicLong

    private val requests: AtomicLong

    private val requestLock: Any

    private val liveTicks: MutableStateFlow<Long>

    private val _state: MutableStateFlow<State>

    /**
     * Read-only view of _state, so only this class writes the state.
     */
    private val state: StateFlow<State>

    private val attemptSerial: AtomicLong

    private val _attempt: MutableStateFlow<Attempt>

    /**
     * Read-only view of _attempt, so only this class writes the attempt.
     */
    private val attempt: StateFlow<Attempt>

    private val captureLiveChanges: Flow<Any>

    @Volatile
    private var recoveryRequired = false

    @Volatile
    private var afterRecovery: (() -> Unit)? = null

    @Volatile
    private var requestTime: (suspend () -> Unit)? = null

    private val waiting: ConcurrentHashMap<CaptureDemandId, Wait>

    @Volatile
    private var storageVideo: StorageRoom

    @Volatile
    private var storageAudio: StorageRoom

    @Volatile
    private var warmUpPublished: (() -> Unit)? = null

    private var restoredPreviews: Set<PreviewKey>? = null

    private val localStops: AtomicLong

    @Volatile
    private var onStage: ((String) -> Unit)? = null

    private val executionAdmission: CameraExecutionAdmission

    private val foreground: CaptureForegroundGate

}
