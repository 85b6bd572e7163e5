package video.pose.app.camera

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.StateFlow
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorPhase
import video.pose.core.interval.SensorProbe

class CaptureController(
    private val nowElapsedMs: () -> Long,
) {
    /**
     * These fields are volatile, so a write on one thread is seen by reads on other threads
     * without a lock.
     */
    @Volatile
    private var idleReleased: Boolean = false

    @Volatile
    private var lastInvalidation: String? = null

    @Volatile
    private var lastStopReason: String? = null

    @Volatile
    private var sound: Sound? = null

    private val epoch: AtomicLong

    private val state: StateFlow<State>

    enum class StartAuthority { NONE, VISIBLE, ARMED }

    enum class StorageRoom { OK, FULL, UNCHECKED }

    enum class MicrophoneBlock { PERMISSION, ARMED_WITHOUT_MICROPHONE, UNAVAILABLE_AT_START, VOICEOVER }

    data class Sound(val executionId: Long, val asked: Boolean, val recorded: Boolean, val withheld: MicrophoneBlock?)

    /**
     * The defaults describe a controller before any start: no authority, not ready, and recovery
     * still owed.
     */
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

    /**
     * The constructor is internal, so requests can only be built inside this module.
     * cameraRequired defaults to the opposite of mediaProjection, so a projection request needs no
     * camera unless one is asked for.
     */
    class PromotionRequest internal constructor(
        val id: Long,
        val microphone: Boolean,
        internal val epoch: Long,
        val mark: JournalMark? = null,
        val mediaProjection: Boolean = false,
        val cameraRequired: Boolean = !mediaProjection,
    )

    /**
     * A new handle starts visible, and only this module can change its flags.
     */
    class ViewfinderHandle {
        @Volatile
        internal var visible: Boolean = true

        @Volatile
        internal var reaskedAfterRelease: Boolean = false
    }

    /** Thrown when a start has to wait behind the start fence. */
    private class StartHeld : IllegalStateException("start held behind the start fence")

    private class Started(
        val generation: Long,
        val executionId: Long,
        val audio: Boolean,
        val epoch: Long,
        val projection: Boolean = false,
    )

    /**
     * Implementations must supply recover, sensor, emergencyStop and tick. The other members
     * default to null, false or doing nothing. emergencyStop does not suspend, so it can be called
     * outside a coroutine.
     */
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
}
