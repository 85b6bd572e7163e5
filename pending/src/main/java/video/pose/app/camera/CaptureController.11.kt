package video.pose.app.camera

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorProbe
import video.pose.core.media.CapturePlatform

// This file shows one part of the CaptureController class. This part covers the start fence,
// the stop mark, the capture and demand checks, and the busy and sensor queries.
// Members used here but declared elsewhere in the class:
//   public final long invalidateAdmission(String reason)
//   private final boolean capturing()
//   public final void wake()
//   public static final class Attempt
//   public interface Domain
//   public static final class JournalMark
class CaptureController(
    private val platform: CapturePlatform,
    private val registry: ForegroundPromotionRegistry,
    private val stopPreparation: () -> Unit,
    private val epoch: AtomicLong,
    private val requestLock: Any,
    private val foreground: CaptureForegroundGate,
) {
    // Identity of the capture run this controller started.
    private class Started(
        val generation: Long,
        val executionId: Long,
        val audio: Boolean,
        val epoch: Long,
        val projection: Boolean = false,
    )

    @Volatile private var domain: Domain? = null

    private var tail: Job? = null

    private val liveTicks = MutableStateFlow(0L)

    private val _attempt = MutableStateFlow<Attempt?>(null)

    @Volatile private var operationFailure: String? = null

    // Cleared once a start fence has stopped the camera preparation.
    @Volatile private var preparationHeld = false

    // Demand and previews restored after open; anything beyond them is
    // demand this controller does not own.
    @Volatile private var restoredDemand: Set<RunKey>? = null
    private var restoredPreviews: Set<PreviewKey> = emptySet()

    @Volatile private var started: Started? = null

    private val localStops = AtomicLong()

    suspend fun establishStartFence(since: BackgroundAvailability.StopMark): BackgroundAvailability.FenceResult {
        fun result(
            fence: BackgroundAvailability.Fence,
            mark: BackgroundAvailability.StopMark? = null,
        ) = BackgroundAvailability.FenceResult(fence, mark)

        val installed = domain ?: return result(BackgroundAvailability.Fence.FAILED)
        return try {
            // Equality compares both the journal stop fence and the local stop count, so a stop
            // recorded in either one yields STOPPED.
            val now = stopMark() ?: return result(BackgroundAvailability.Fence.FAILED)
            // A stop landed since the caller's mark.
            if (now != since) return result(BackgroundAvailability.Fence.STOPPED)
            // A still-legitimate capture keeps the caller's mark unchanged, and nothing is
            // stopped.
            if (legitimateCapture(installed)) return result(BackgroundAvailability.Fence.EXTENDED, since)
            if (ownDemand(installed)) return result(BackgroundAvailability.Fence.CAPTURE_PENDING)
            // Admission is invalidated before fencing so that no new start is admitted while the
            // fence is taken.
            invalidateAdmission("background_availability_fence")
            val revision = installed.fence()
            preparationHeld = false
            liveTicks.update { it + 1 }
            // A failing stopPreparation does not fail the fence; it is only recorded in
            // operationFailure.
            if (runCatching { stopPreparation() }.exceptionOrNull() != null) {
                operationFailure = "camera_preparation_stop_unconfirmed"
            }
            // A null revision still returns FAILED even though admission was already invalidated
            // and preparation stopped above.
            if (revision == null) {
                result(BackgroundAvailability.Fence.FAILED)
            } else {
                result(
                    BackgroundAvailability.Fence.ESTABLISHED,
                    BackgroundAvailability.StopMark(revision, since.localStops),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not turned into a FAILED result.
            throw e
        } catch (e: Exception) {
            result(BackgroundAvailability.Fence.FAILED)
        }
    }

    suspend fun stopMark(): BackgroundAvailability.StopMark? {
        val installed = domain ?: return null
        // Commit pending stops before reading the journal mark.
        installed.stopCommitted()
        val mark = installed.mark() ?: return null
        // Pairs the journal's stop fence with the local stop count; both parts must be unchanged
        // for a mark to match.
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
        // Returning false here lets a fence proceed before the restored baseline is known.
        val own = restoredDemand ?: return false
        return op.demand()?.any { it !in own } == true ||
            op.previews()?.any { it !in restoredPreviews } == true
    }

    fun standbyPass() = wake()

    // Idle platform and a sensor probe that is stopped, absent or failing.
    fun sensorStopped(): Boolean {
        if (!platform.isIdle()) return false
        val probe = runCatching { domain?.sensor() }.getOrNull()
        return probe == null || probe == SensorProbe.STOPPED
    }

    fun promotionUsable(generation: Long): Boolean =
        registry.current()?.generation == generation &&
            foreground.usable(generation)

    internal fun captureBusy(): Boolean =
        capturing() || synchronized(requestLock) { tail != null } || !sensorStopped()
}
