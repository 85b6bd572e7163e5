package video.pose.app.camera

import android.Manifest
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.media.CapturePlans
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraExecutionAdmission
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.media.CapturePlatform

class CaptureController(
    val mount: OriginalsMount,
    internal val processScope: CoroutineScope,
    private val permissions: (String) -> Boolean,
    private val platform: CapturePlatform,
    private val plans: CapturePlans?,
    private val optionalMicrophoneOwned: () -> Boolean,
    private val eligibility: CaptureEligibility,
    private val planRefusalLog: (String) -> Unit,
    val executionAdmission: CameraExecutionAdmission,
    val foreground: CaptureForegroundGate,
    val startPreparation: CaptureStartPreparation,
) {
    private val requestLock = Any()
    private val epoch = AtomicLong(0L)
    private val _attempt = MutableStateFlow<Attempt?>(null)
    val attempt: StateFlow<Attempt?> = _attempt
    /**
     * Conflated, so wakes sent before the driver reads collapse into one pending wake.
     */
    private val wakes = Channel<Unit>(Channel.CONFLATED)
    private var composition: CameraComposition? = null

    @Volatile private var preparationHeld = false
    private var preparations = 0

    @Volatile private var storageVideo: StorageRoom? = null
    @Volatile private var storageAudio: StorageRoom? = null
    @Volatile private var recoveryRequired = false

    @Volatile private var operationFailure: String? = null
    private var pending: PromotionRequest? = null

    @Volatile var lastStopReason: String? = null
        private set
    @Volatile var lastInvalidation: String? = null
        private set
    @Volatile var idleReleased = false
        private set

    @Volatile internal var warmUpPublished: () -> Unit = {}
    @Volatile var onStage: (String) -> Unit = {}

    enum class StartAuthority { NONE, VISIBLE, ARMED }
    enum class MicrophoneBlock { PERMISSION, ARMED_WITHOUT_MICROPHONE, UNAVAILABLE_AT_START, VOICEOVER }
    enum class StorageRoom { OK, FULL, UNCHECKED }

    class ViewfinderHandle {
        @Volatile internal var reaskedAfterRelease = false
        @Volatile internal var visible = true
    }

    @Volatile private var domain: Domain? = null
    @Volatile private var previewHandle: ViewfinderHandle? = null
    private var driver: Job? = null
    @Volatile private var restoredDemand: Set<RunKey>? = null
    private var restoredPreviews: Set<PreviewKey>? = null

    val storageCached: Pair<StorageRoom?, StorageRoom?>
        get() = storageVideo to storageAudio

    private fun stage(name: String) {
        // An exception from the observer is swallowed, so a stage report never breaks the caller.
        runCatching { onStage(name) }
    }

    val admissionEpoch: Long
        get() = epoch.get()

    fun startAuthority(): StartAuthority = when {
        // Visibility wins over an armed lifetime.
        eligibility.visible -> StartAuthority.VISIBLE
        eligibility.armedLifetime() != null -> StartAuthority.ARMED
        else -> StartAuthority.NONE
    }

    fun microphoneBlock(): MicrophoneBlock? {
        if (!permissions(Manifest.permission.RECORD_AUDIO)) return MicrophoneBlock.PERMISSION
        // The armed microphone rule applies only while the screen is hidden.
        if (!eligibility.visible && eligibility.armedLifetime() != null && !eligibility.audioEligible)
            return MicrophoneBlock.ARMED_WITHOUT_MICROPHONE
        // A failing ownership probe counts as an owned microphone.
        val microphoneOwner = runCatching { optionalMicrophoneOwned() }.getOrDefault(true)
        if (microphoneOwner) return MicrophoneBlock.VOICEOVER
        return null
    }

    private fun planRefusal(stage: CapturePlans.Stage?): String {
        val plansReason = plans?.status?.value?.reason
        val reason =
            when {
                // READY with choices means the catalogs share no entry. Not READY maps the plans
                // reason, and unknown reasons become camera_unavailable. Every other case,
                // including READY without choices, gives no_validated_encoder_in_catalog.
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
        // A failing log sink must not stop the reason from being returned.
        runCatching {
            planRefusalLog(
                "CODEC_PLAN_DIAG refusal reason=$reason stage=${stage ?: "none"} " +
                    "plansReason=${plansReason ?: "none"} choices=${plans?.hasChoices == true}"
            )
        }
        return reason
    }

    /**
     * Returns the new epoch, which callers can compare with admissionEpoch.
     */
    fun invalidateAdmission(reason: String = "capture_admission_invalidated"): Long {
        val new = raiseFence(reason)
        changed()
        wake()
        return new
    }

    private fun raiseFence(reason: String): Long =
        synchronized(requestLock) {
            val erased = epoch.incrementAndGet()
            pending = null
            operationFailure = reason
            lastInvalidation = reason
            idleReleased = false
            while (true) {
                val current = _attempt.value ?: break
                // Another writer may replace the attempt between the read and the swap. The loop
                // retries until the invalidated copy replaces the exact value it was built from,
                // and stops at once when there is no attempt.
                if (_attempt.compareAndSet(current, current.copy(invalidated = true))) break
            }
            // These steps run after the lock is released, so warm-up teardown and settle() never
            // run while requestLock is held.
            erased
        }.also { recoveryRequired = true; endObsoleteWarmUp(fenced = true); settle() }

    private fun capturing(): Boolean =
        synchronized(requestLock) { pending != null || preparations > 0 } || preparationHeld

    /**
     * null or UNCHECKED storage counts as not ready, the same as FULL.
     */
    val ready: Boolean
        get() =
            startAuthority() != StartAuthority.NONE &&
                !eligibility.fencePending &&
                permissions(Manifest.permission.CAMERA) &&
                storageVideo == StorageRoom.OK &&
                !recoveryRequired &&
                plans?.status?.value?.stage == CapturePlans.Stage.READY

    fun mayReceiveCommands(): Boolean =
        startAuthority() != StartAuthority.NONE || !platform.isIdle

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

    fun availabilityChanged() {
        endObsoleteWarmUp()
        val lifetime = eligibility.armedLifetime()
        if (lifetime != null && eligibility.visible) warmIfCold(WarmOwner.Lifetime(lifetime))
        changed(); wake()
    }

    fun wake() { wakes.trySend(Unit) }

    suspend fun mappingCommitted() { domain?.retryPendingTime(); wake() }

    fun promotionRequest(id: Long): PromotionRequest? = synchronized(requestLock) {
        val request = pending ?: return@synchronized null
        // Only the current request is returned, and only if it was made under the present epoch.
        // Any raiseFence() makes every older request stale, even one with a matching id.
        if (request.id == id && request.epoch == epoch.get() && eligibility.mayRequestPromotion) request else null
    }

    fun promotionStillAllowed(request: PromotionRequest): Boolean =
        promotionRequest(request.id) === request &&
            runCatching { checkPermissions(request.microphone, request.mediaProjection) }.isSuccess

    suspend fun establishRestoredDemand(composition: CameraComposition) {
        check(composition.mount === mount)
        check(domain == null) { "restored demand is established before attachment" }
        val snapshot = composition.journal.read(CameraJournalScope.ACTIVE)
        restoredDemand = snapshot.intervals.keys.toSet()
        restoredPreviews = snapshot.previews.keys.toSet()
    }

    fun attach(composition: CameraComposition) {
        synchronized(requestLock) {
            check(composition.mount === mount)
            check(composition.startPreparation === startPreparation) { "actual start preparation required" }
            // establishRestoredDemand() must run first. It refuses once a domain is installed.
            check(restoredDemand != null) { "restored demand not established" }
            val existing = this.composition
            // Attaching the same composition again does nothing. A different one fails the check.
            if (existing != null) {
                check(existing === composition)
                return
            }
            this.composition = composition
            install(AttachDomain(composition, this))
        }
    }

    internal fun attachForTest(value: Domain, restored: Set<RunKey> = emptySet()) =
        synchronized(requestLock) {
            check(domain == null)
            restoredDemand = restored
            install(value)
        }

    val attached: Boolean
        get() = domain != null

    private fun install(value: Domain) {
        domain = value
        driver = processScope.launch { drive(value) }
        // Warm up at once when the screen is already visible.
        if (eligibility.visible) warmIfCold(WarmOwner.Screen)
    }
}
