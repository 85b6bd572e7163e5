package video.pose.app.camera

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.app.media.CapturePlans
import video.pose.core.interval.CaptureDemandId
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorProbe
import video.pose.core.media.CapturePlatform

/**
 * Coordinates capture warm-up, storage checks, start barriers and recovery.
 */
class CaptureController(
    internal val processScope: CoroutineScope,
    private val eligibility: CaptureEligibility,
    private val platform: CapturePlatform,
    private val plans: CapturePlans?,
    private val awaitImportEncoderRelease: suspend () -> Unit,
    private val storageReserveOk: (Boolean) -> Boolean,
) {
    private val epoch = AtomicLong(0)
    private val requestLock = Any()
    private val waiting = ConcurrentHashMap<CaptureDemandId, Wait>()
    @Volatile private var operationFailure: String? = null
    @Volatile private var recoveryRequired = false
    @Volatile private var afterRecovery: () -> Unit = {}
    @Volatile private var requestTime: suspend () -> Unit = {}
    @Volatile private var liveDemand: Set<RunKey> = emptySet()
    @Volatile private var livePreviews: Set<PreviewKey> = emptySet()
    @Volatile private var storageVideo: StorageRoom = StorageRoom.UNCHECKED
    @Volatile private var storageAudio: StorageRoom = StorageRoom.UNCHECKED
    @Volatile private var warmUpPublished: () -> Unit = {}
    private var warm: WarmUp? = null
    private var warmNext: WarmOwner? = null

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

    private class Wait(val sinceMs: Long) {
        /** Epoch in which this demand last asked; -1 until it asks. */
        @Volatile var askedEpoch: Long = -1L
    }

    private class WarmUp(val owner: WarmOwner) {
        var cancelled = false
        lateinit var job: Job
    }

    private fun observeStorage() {
        // Cancellation propagates; any other failure reads as UNCHECKED rather than FULL.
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

    private suspend fun recoverOnce(installed: Domain): Boolean {
        // Taken before `recover()` so that an epoch bump during recovery keeps `recoveryRequired`
        // set.
        val admitted = epoch.get()
        val observed = try {
            installed.recover()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SensorProbe.UNKNOWN
        }
        // Any result but STOPPED, including a thrown failure mapped to UNKNOWN, leaves recovery
        // pending.
        if (observed != SensorProbe.STOPPED) {
            operationFailure = "local_recovery_unconfirmed"
            return false
        }
        // A failed time repair is only recorded and does not block finishing recovery.
        try {
            installed.retryPendingTime()
            requestTime()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            operationFailure = "time_repair_failed"
        }
        // A newer epoch supersedes this recovery.
        if (epoch.get() != admitted) return false
        recoveryRequired = false
        // A throwing callback must not skip `wake()`.
        runCatching { afterRecovery() }
        wake()
        return true
    }

    private fun demandNeedsWarmUp(): Boolean {
        if (startAuthority() == StartAuthority.NONE) return false
        val current = epoch.get()
        val live = liveDemand
        // Only demands that asked in the current epoch and whose key is still live count; Meeting
        // never does.
        return waiting.any { (key, value) ->
            value.askedEpoch == current && when (key) {
                is CaptureDemandId.Run -> key.key in live
                is CaptureDemandId.Preview -> key.key in livePreviews
                is CaptureDemandId.Meeting -> false
            }
        }
    }

    /**
     * With `demandCounts` false (fenced), only the owner's own condition keeps the warm-up; a
     * Demand owner then never does.
     */
    private fun warmUpStill(owner: WarmOwner, demandCounts: Boolean = true): Boolean =
        (demandCounts && demandNeedsWarmUp()) || when (owner) {
            WarmOwner.Screen -> eligibility.visible && platform.isIdle
            is WarmOwner.Lifetime -> eligibility.visible && platform.isIdle &&
                eligibility.armedLifetime() == owner.armed
            WarmOwner.Demand -> false
        }

    private fun endHigherRungWarmUp() {
        val planner = plans ?: return
        if (planner.status.value.stage == CapturePlans.Stage.WARMING && planner.hasChoices) {
            val warm = synchronized(requestLock) {
                val warm = this.warm
                if (warm == null || warm.cancelled) return
                warm.cancelled = true
                warm
            }
            // Cancelled outside `requestLock`; the `cancelled` flag set under the lock ensures
            // only one caller cancels.
            warm.job.cancel()
        }
    }

    private fun endObsoleteWarmUp(fenced: Boolean = false) {
        val warm = synchronized(requestLock) {
            val next = warmNext
            // A queued owner that no longer qualifies is dropped, so it won't start after the
            // current warm-up ends.
            if (next != null && !warmUpStill(next, !fenced)) warmNext = null
            val warm = this.warm
            if (warm == null || warm.cancelled || warmUpStill(warm.owner, !fenced)) return
            warm.cancelled = true
            warm
        }
        warm.job.cancel()
    }

    private fun warmIfCold(owner: WarmOwner) {
        val planner = plans ?: return
        val stage = planner.status.value.stage
        // READY skips unless a higher rung is pending, and Demand never warms for a higher rung
        // alone.
        if (stage == CapturePlans.Stage.READY && (!planner.higherPending || owner == WarmOwner.Demand) ||
            !warmUpStill(owner) || !platform.isIdle
        ) return
        // A FAILED plan is not retried for Demand.
        if (stage == CapturePlans.Stage.FAILED && owner == WarmOwner.Demand) return
        synchronized(requestLock) {
            val warm = this.warm
            if (warm == null) {
                val up = WarmUp(owner)
                // Started lazily so that `warm` is set and the completion handler is attached
                // before the body can run; otherwise `warmUpEnded` could see a different `warm`
                // and leave this one installed.
                up.job = processScope.launch(start = CoroutineStart.LAZY) {
                    try {
                        planner.warm(
                            awaitImportEncoderRelease,
                            { !demandNeedsWarmUp() && warmUpStill(owner, false) },
                            { warmUpStill(owner) },
                        )
                    } finally {
                        wake()
                    }
                }
                this.warm = up
                // Read once so the callback invoked is the one current at publication.
                val published = warmUpPublished
                runCatching { published() }
                up.job.invokeOnCompletion { warmUpEnded(up) }
                up.job.start()
                return
            }
            // A cancelled warm-up is still winding down; run this owner after it ends.
            if (warm.cancelled) warmNext = owner
        }
    }

    private fun warmUpEnded(ended: WarmUp) {
        val again = synchronized(requestLock) {
            // Identity check, so a newer warm-up is not cleared.
            if (warm === ended) warm = null
            val again = warmNext
            warmNext = null
            again
        }
        // Outside the lock; `warmIfCold` rechecks every condition itself.
        if (again != null) warmIfCold(again)
    }

    private suspend fun awaitStartBarrier(admitted: Long, permit: RecorderStartPermit) {
        // Polls every 50 ms; each pass rechecks authority, and a revoked permit throws
        // `IllegalStateException`.
        while (eligibility.fencePending) {
            checkAuthority(admitted)
            check(permit.isValid) { "revoked start permit" }
            delay(50L)
        }
    }
}
