package video.pose.app.camera

import android.util.Size
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.ui.t

class CaptureController(
    internal val processScope: CoroutineScope,
    private val permissions: (String) -> Boolean,
    /** How long a re-ask waits for the camera to be released. */
    private val viewfinderReleaseWaitMs: Long,
    private val viewfinderHost: Camera2CaptureHost?,
) {
    enum class ViewfinderPhase { CLOSED, PREPARING, READY, WAITING_FOR_RECORDING, STOPPED, FAILED }

    /**
     * Token identifying one viewfinder cycle; delayed operations only act while
     * their handle is still the current one.
     */
    class ViewfinderHandle {
        @Volatile internal var visible: Boolean = true
        @Volatile internal var reaskedAfterRelease: Boolean = false
    }

    private val serial = Mutex()

    lateinit var state: StateFlow<State>
        private set
    private val preview = MutableStateFlow(ViewfinderState())

    @Volatile private var releaseReask: Job? = null
    @Volatile var pairViewfinder: Size? = null
        private set
    @Volatile var viewfinderFront = false
        internal set

    private var previewPreparation: Job? = null

    /** The surface currently forwarded to the host. */
    @Volatile private var previewSurface: Surface? = null

    /** The currently open viewfinder cycle, or null once closed. */
    @Volatile private var previewHandle: ViewfinderHandle? = null
    private val previewTicks = MutableStateFlow(0L)

    val hasFrontCamera: Boolean
        get() = viewfinderHost != null && viewfinderHost.hasFront

    private fun prepareViewfinder(handle: ViewfinderHandle, afterRelease: Boolean = false) {
        val host = viewfinderHost
        if (!previewWanted()) return
        // While a re-ask is waiting, ordinary prepare calls for a handle that has already re-asked
        // are dropped, so only the re-ask path can open the camera.
        if (!afterRelease && handle.reaskedAfterRelease &&
            releaseReask?.isActive == true
        ) return
        if (host == null || !permissions("android.permission.CAMERA")) {
            if (previewHandle === handle && handle.visible) {
                preview.update {
                    it.copy(
                        phase = ViewfinderPhase.FAILED,
                        message = t(
                            "Camera unavailable. Allow camera access and try again.",
                            "相机不可用。请允许相机权限后重试。",
                        ),
                    )
                }
            }
            return
        }
        // Only one preparation runs at a time. A call made while one is active is dropped, not
        // queued.
        if (previewPreparation?.isActive == true) return
        previewTicks.update { it + 1 }
        previewPreparation = processScope.launch {
            serial.withLock {
                if (previewHandle !== handle || !previewWanted()) return@withLock
                // While the platform is busy or capturing, the camera is left alone and the
                // preview only mirrors the host status.
                if (!platform.isIdle() || capturing()) {
                    previewChanged(host.viewfinderStatus.value)
                    return@withLock
                }
                preview.update { it.copy(phase = ViewfinderPhase.PREPARING, previewSize = null) }
                host.front = viewfinderFront
                // Read before preparing, so a failure can be blamed on a camera that was already
                // busy.
                val inUse = host.viewfinderStatus.value.cameraInUse
                val result = host.prepareViewfinder(pairViewfinder)
                // The handle may have closed while preparing suspended. The camera is closed again
                // unless something else is still using it.
                if (previewHandle !== handle || !previewWanted()) {
                    if (platform.isIdle() && !capturing()) host.close()
                    return@withLock
                }
                if (result is Camera2CaptureHost.PrepareResult.Failed) {
                    // Fails outright unless the camera was busy before this attempt. A handle that
                    // has already re-asked fails too, so each refusal leads to at most one retry.
                    if (!inUse || handle.reaskedAfterRelease) {
                        preview.update {
                            it.copy(
                                phase = ViewfinderPhase.FAILED,
                                message = t(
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
                    // Cleared on success so a later busy refusal in the same cycle can re-ask
                    // again.
                    handle.reaskedAfterRelease = false
                    previewChanged(host.viewfinderStatus.value)
                }
            }
        }
        // The tick counter moves once when preparation is launched and once when it completes, so
        // observers see both edges.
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
        preview.update { it.copy(phase = ViewfinderPhase.PREPARING, previewSize = null) }
        // Only one re-ask may wait on the host at a time.
        releaseReask?.cancel()
        releaseReask = processScope.launch {
            // A null result means the camera stayed in use for the whole wait.
            val released = withTimeoutOrNull(viewfinderReleaseWaitMs) {
                host.viewfinderStatus.first { !it.cameraInUse }
            }
            if (released == null) {
                if (previewHandle === handle && handle.visible) {
                    preview.update {
                        it.copy(
                            phase = ViewfinderPhase.FAILED,
                            previewSize = null,
                            message = t(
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
            // closeViewfinder clears visible first, so a late release does not reopen a closed
            // cycle.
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
        // Closing runs on the serial lock and rechecks its conditions there, so it cannot
        // interleave with a preparation in progress.
        processScope.launch {
            serial.withLock {
                if (!previewWanted() && platform.isIdle() && !capturing()) viewfinderHost?.close()
            }
        }
        preview.update { it.copy(previewSize = null) }
    }

    /**
     * Closes the viewfinder of [handle]. The handle is marked invisible first so a
     * pending re-ask does not reopen the camera.
     */
    fun closeViewfinder(handle: ViewfinderHandle) {
        if (previewHandle !== handle) return
        // Set before releasing so a pending re-ask sees the cycle as gone.
        handle.visible = false
        releasePreview(handle)
        previewHandle = null
        preview.update { it.copy(phase = ViewfinderPhase.CLOSED, cameraId = null, previewSize = null) }
    }

    /**
     * Forwards [surface] to the host when [handle] owns the wanted viewfinder and
     * the surface has changed.
     */
    fun attachViewfinder(handle: ViewfinderHandle, surface: Surface, width: Int, height: Int) {
        if (previewHandle !== handle || !previewWanted()) return
        // Attaching the same surface again does nothing.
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
        // The stored surface is forgotten only if it is the one being detached. The host detach
        // runs whichever handle is passed.
        if (previewSurface === surface) previewSurface = null
        if (viewfinderHost != null) {
            viewfinderHost.detachViewfinder(surface, released)
        } else {
            released()
        }
    }
}
