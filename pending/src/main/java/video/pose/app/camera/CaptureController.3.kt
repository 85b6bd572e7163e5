package video.pose.app.camera

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import video.pose.app.calls.MediaArbiter
import video.pose.app.calls.PoseRequestAnswer
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.media.CapturePlans
import video.pose.app.media.CaptureTimingStatus
import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.media.CapturePlatform

internal class CaptureController(
    val mount: OriginalsMount,
    scope: CoroutineScope,
    onEvent: (SessionEvent) -> Unit,
    onRelease: (ReleaseNotice) -> Unit,
    onFrame: (LivePose, Long, Long) -> Unit,
    val platform: CapturePlatform,
    val registry: ForegroundPromotionRegistry = ForegroundPromotionRegistry.process,
    onRecordingInForeground: () -> Unit = {},
    onTick: (Long) -> Unit = {},
    clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    startTimeoutMs: Long = 10_000L,
    val plans: CapturePlans? = null,
    canPreview: (Boolean) -> Boolean = { true },
    previewSuppressed: () -> Boolean = { false },
    stopTimeoutMs: Long = 15_000L,
    viewfinderReleaseWaitMs: Long = VIEWFINDER_RELEASE_WAIT_MS,
    awaitHardwareIdle: suspend () -> Unit = {},
    callReleaseTimeoutMs: Long = 30_000L,
    val eligibility: CaptureEligibility = CaptureEligibility(registry),
    power: CapturePower? = null,
    powerConstrained: () -> Boolean = { false },
    val timingStatus: () -> CaptureTimingStatus = { CaptureTimingStatus() },
    /** Releases the camera hardware when the controller is disposed. */
    private val disposeHardware: () -> Unit = {},
    log: (String) -> Unit = { Log.i("posevideo", it) },
    private val viewfinderHost: Camera2CaptureHost? = null,
    awaitCameraReleased: suspend () -> Unit = {},
    val screen: ScreenCaptureEngine? = null,
) {
    /** The arbiter this controller reads media ownership from. */
    @Volatile
    var calls: MediaArbiter? = null

    @Volatile
    private var operationFailure: String? = null

    /** The UI's declared claim on the camera, open between [openViewfinder] and [closeViewfinder]. */
    @Volatile
    private var previewHandle: ViewfinderHandle? = null
    private var previewPreparation: Job? = null
    private val disposed = AtomicBoolean(false)

    private val preview = MutableStateFlow(ViewfinderState(ViewfinderPhase.CLOSED, null))
    val viewfinder: StateFlow<ViewfinderState> = preview.asStateFlow()

    /** Bumped whenever the viewfinder's claim on the camera may have changed. */
    private val previewTicks = MutableStateFlow(0L)
    // Each tick recomputes cameraInUse at that moment; the flow carries no state of its own.
    val viewfinderOwnership: Flow<Any> = previewTicks.map { cameraInUse }

    private val _attempt = MutableStateFlow<Attempt?>(null)

    class ViewfinderHandle {
        @Volatile
        internal var reaskedAfterRelease = false

        @Volatile
        internal var visible = true
    }

    enum class ViewfinderPhase {
        CLOSED,
        PREPARING,
        READY,
        WAITING_FOR_RECORDING,
        STOPPED,
        FAILED,
    }

    val isDisposed: Boolean get() = disposed.get()

    fun dispose() {
        // Only the first call gets past this check, so a repeated dispose never stops capture or
        // releases the hardware twice.
        if (!disposed.compareAndSet(false, true)) return
        safetyStop("capture_controller_disposed")
        // A throwing hardware release does not escape dispose; it is recorded in operationFailure
        // instead.
        if (runCatching { disposeHardware() }.exceptionOrNull() != null) {
            operationFailure = "camera_host_disposal_unconfirmed"
        }
    }

    /** Whether the camera is held or about to be held by the viewfinder, a capture or the host. */
    val cameraInUse: Boolean
        get() = previewWanted() || previewPreparation?.isActive == true ||
            capturing() || !platform.isIdle() || viewfinderHost?.viewfinderStatus?.value?.cameraInUse == true

    private fun previewWanted(): Boolean =
        previewHandle?.visible == true && eligibility.visible && !disposed.get() &&
            calls?.callHoldsMedia != true && !bubbleOwnsPreview()

    private fun bubbleOwnsPreview(): Boolean = screen?.bubbleActive?.value == true

    // False when there is no attempt and nothing is capturing.
    val startInProgress: Boolean
        get() = capturing() || _attempt.value?.stopped == false

    /** Waits for the call to release the media; any failure other than cancellation counts as not released. */
    private suspend fun callReleased(preempt: PoseRequestAnswer.PreemptCall): Boolean =
        try {
            preempt.awaitRelease()
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as the
            // call never releasing the media.
            throw cancelled
        } catch (e: Exception) {
            false
        }

    fun yieldViewfinderToCall() {
        previewHandle?.let { releasePreview(it) }
        // Bumped after the release so observers re-read ownership once the viewfinder has let go.
        previewTicks.update { it + 1 }
    }

    fun resumeViewfinderAfterCall() {
        previewTicks.update { it + 1 }
        // A handle hidden while the call held the media stays released until it becomes visible
        // again.
        previewHandle?.takeIf { it.visible }?.let { prepareViewfinder(it) }
    }

    fun openViewfinder(): ViewfinderHandle {
        // Only one claim is open at a time; the previous handle is closed before the new one is
        // stored.
        previewHandle?.let { closeViewfinder(it) }
        val handle = ViewfinderHandle()
        previewHandle = handle
        // PREPARING is published before preparation starts, so observers never see the new handle
        // in the CLOSED phase.
        preview.value = ViewfinderState(ViewfinderPhase.PREPARING, handle, applied = viewfinderHost?.applied())
        prepareViewfinder(handle)
        return handle
    }

    fun setViewfinderVisible(handle: ViewfinderHandle, visible: Boolean) {
        // A handle replaced by a later openViewfinder is ignored, so a stale view cannot change
        // the current claim.
        if (previewHandle !== handle) return
        handle.visible = visible
        if (visible) prepareViewfinder(handle) else releasePreview(handle)
        previewTicks.update { it + 1 }
    }
}
