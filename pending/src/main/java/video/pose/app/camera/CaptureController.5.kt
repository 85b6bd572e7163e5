package video.pose.app.camera

import android.util.Size
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.ui.t
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.media.CapturePlatform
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
class CaptureController {
    private val processScope: CoroutineScope
    private var composition: CameraComposition? = null
    private val registry: ForegroundPromotionRegistry
    private val platform: CapturePlatform
    private val eligibility: CaptureEligibility
    private val viewfinderHost: Camera2CaptureHost?
    @Volatile var pairViewfinder: Size? = null
    @Volatile private var viewfinderFront: Boolean = false
    val frontCamera: Boolean get() = viewfinderFront
    /**
     * Returns false and leaves the facing unchanged when there is no host, no front camera, or
     * switching is blocked.
     */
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
        // Re-prepares only when the host reports an applied facing that differs from the requested
        // one; no applied facing or a match means nothing to do, and a hidden or missing handle
        // also skips it.
        if (!facingSwitchAllowed() || host.applied()?.front?.let { it == viewfinderFront } != false) {
            return
        }
        prepareViewfinder(previewHandle?.takeIf { it.visible } ?: return)
    }

    @Volatile private var domain: Domain? = null
    @Volatile private var localFacing: LocalFacingGrant? = null
    fun grantLocalFacing(grant: LocalFacingGrant) {
        localFacing = grant
    }
    internal val localFacingGrant: LocalFacingGrant? get() = localFacing

    internal fun frontMayRecord(): Boolean = viewfinderFront || localFacing?.front == true

    @Volatile internal var recordingFacing: Pair<Long, Boolean>? = null
        private set

    private suspend fun recordingFront(permit: RecorderStartPermit): Boolean {
        // One facing is fixed per execution id, so repeated calls for the same permit keep the
        // first answer even if the grant changes meanwhile.
        recordingFacing?.takeIf { it.first == permit.executionId }?.let { return it.second }
        val local = localFacing
        // Demand is only asked for when a local grant exists; a throwing lookup counts as no
        // demand.
        val demand = local?.let { runCatching { domain?.demand() }.getOrNull() }
        val front = local != null && local.front && localFacingApplies(local, demand)
        recordingFacing = permit.executionId to front
        return front
    }

    internal fun facingSwitchAllowed(): Boolean {
        // Facing may change only while nothing captures, the platform is idle and no encoder is
        // attached.
        return !capturing() &&
                platform.isIdle() &&
                viewfinderHost?.isEncoderAttached != true
    }

    enum class ViewfinderPhase { CLOSED, PREPARING, READY, WAITING_FOR_RECORDING, STOPPED, FAILED }
    class ViewfinderHandle { @Volatile internal var visible: Boolean = true
        @Volatile internal var reaskedAfterRelease: Boolean = false
    }
    private val preview: MutableStateFlow<ViewfinderState>
    @Volatile private var previewHandle: ViewfinderHandle? = null
    @Volatile private var previewSurface: Surface? = null
    private var previewPreparation: Job? = null

    private fun stopViewfinder() {
        // The detached handle is marked hidden so anything still holding it treats it as no longer
        // shown.
        previewHandle?.visible = false
        previewHandle = null
        previewSurface = null
        previewPreparation?.cancel()
        // Left alone while the bubble owns the preview, so its camera output is not torn down.
        if (!bubbleOwnsPreview()) viewfinderHost?.clearViewfinder()
        preview.update {
            it.copy(phase = ViewfinderPhase.STOPPED, handle = null, surface = null)
        }
    }

    fun applyViewfinderSettings(handle: ViewfinderHandle, request: CameraSettingsPayload) {
        if (previewHandle !== handle || !previewWanted()) return
        processScope.launch {
            // Checked again because the handle may have been replaced or the preview dropped
            // before the coroutine runs.
            if (previewHandle !== handle || !previewWanted()) return@launch
            viewfinderHost?.apply(request)
        }
    }

    suspend fun applyRemoteViewfinder(request: CameraSettingsPayload): CameraSettingsApplied? =
        viewfinderHost?.applyAndReport(request)

    internal fun previewChanged(status: Camera2CaptureHost.ViewfinderStatus) {
        val handle = previewHandle
        preview.update { state ->
            // A hidden handle keeps the viewfinder preparing; an earlier failure stays until the camera is live again.
            val phase = when {
                // With no current handle, the published phase stays as it was, for example STOPPED
                // after stopViewfinder.
                handle == null -> state.phase
                !handle.visible -> ViewfinderPhase.PREPARING
                status.failure != null -> ViewfinderPhase.FAILED
                status.deferred -> ViewfinderPhase.WAITING_FOR_RECORDING
                // READY needs a nonzero width and the camera in use; a failure or deferral takes
                // precedence.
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
                message = if (status.failure != null) {
                    // The message lasts only while the status carries a failure and is cleared by
                    // the next status without one.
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

    @Volatile var afterRecovery: () -> Unit
    @Volatile var requestTime: suspend () -> Unit

    private val requestLock: Any
    private var pending: PromotionRequest? = null
    private val _state: MutableStateFlow<State>
    val state: StateFlow<State>
    private val _attempt: MutableStateFlow<Attempt?>
    val attempt: StateFlow<Attempt?>
    @Volatile private var operationFailure: String? = null
    @Volatile private var lastStopReason: String? = null
    @Volatile private var lastInvalidation: String? = null
    @Volatile private var stopUncertainty: String? = null

    @Volatile private var recoveryRequired = false
    @Volatile private var idleReleased = false

    @Volatile private var stopOverdue = false

    private fun changed() {
        _state.value = State(
            startAuthority(), eligibility.fencePending, ready,
            recoveryRequired, registry.current() != null, idleReleased,
            lastStopReason, lastInvalidation, failure, stopUnconfirmed,
            microphoneBlock(), sound
        )
    }

    @Volatile private var sound: Sound? = null
    val promotionPending: Boolean get() = synchronized(requestLock) { pending != null }
    /**
     * Overdue stops and the two unconfirmed-stop markers count only until the sensor reports
     * stopped.
     */
    val stopUnconfirmed: Boolean get() = (stopOverdue ||
        failure?.contains("hardware_stop_unconfirmed") == true ||
        failure?.contains("camera_preparation_stop_unconfirmed") == true
            ) && !sensorStopped()
    val captureLive: Boolean
        get() = capturing() || !platform.isIdle() ||
            viewfinderHost?.isEncoderAttached == true ||
            stopUnconfirmed || promotionPending ||
            _attempt.value?.let { !(it.stopped && sensorStopped()) } == true

    val servingExecution: Long?
        get() = _attempt.value?.takeUnless { it.stopped }?.execution

    /**
     * True when the journal marker is present and the attempt is stopped or there is no attempt at
     * all.
     */
    val stopUnsaved: Boolean
        get() = stopUncertainty?.contains("stop_journal_unavailable") == true &&
            _attempt.value?.stopped != false

    val captureLiveChanges: Flow<Any>

    internal suspend fun recordingSoundEnabled(): Boolean =
        composition?.coordinator?.currentSettings()?.audioEnabled == true

    /**
     * Identical values collapse to one; "a" and "b" give "a;b", and no values give null.
     */
    val failure: String?
        get() = listOfNotNull(operationFailure, stopUncertainty)
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(";")

    val recoveryOwed: Boolean
        get() = recoveryRequired

}
