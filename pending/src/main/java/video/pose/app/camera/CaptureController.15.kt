package video.pose.app.camera

import android.view.Surface
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import video.pose.core.protocol.CameraSettingsApplied

class CaptureController {
    private val captureStateFlow: MutableStateFlow<State> = MutableStateFlow(
        State(
            settings = null,
            canRecord = true,
        ),
    )

    /**
     * Read-only view, so only this class changes the state.
     */
    val state: StateFlow<State> = captureStateFlow.asStateFlow()

    /** Per-viewfinder flags, written from several threads. */
    class ViewfinderHandle {
        // Volatile makes each write visible to other threads, but a read-then-write is not atomic.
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

    /**
     * The defaults describe a closed viewfinder with no handle or surface and zero size and
     * rotation.
     */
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

    /** A pending wait; [askedEpoch] stays -1 until an epoch has been asked for. */
    private class Wait(val sinceMs: Long) {
        /**
         * Volatile so a value set on one thread is seen on others without locking.
         */
        @Volatile
        var askedEpoch: Long = -1L
    }

    /** Who holds a warm-up of the camera. */
    private sealed interface WarmOwner {
        data object Demand : WarmOwner

        data class Lifetime(val armed: CaptureEligibility.Armed) : WarmOwner

        data object Screen : WarmOwner
    }

    private class WarmUp(val owner: WarmOwner) {
        var cancelled = false
        /**
         * Assigned after construction; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var job: Job
    }
}
