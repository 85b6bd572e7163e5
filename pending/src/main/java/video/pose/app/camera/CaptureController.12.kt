package video.pose.app.camera

import android.Manifest
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import video.pose.app.media.ScreenCaptureEngine

class CaptureController(
    private val processScope: CoroutineScope,
    private val permissions: (String) -> Boolean,
    private val registry: ForegroundPromotionRegistry,
    private val stopPreparation: () -> Unit,
    private val releaseService: (Long) -> Unit,
    private val nowElapsedMs: () -> Long,
    private val terminalStateDelivered: suspend () -> Boolean,
    private val terminalDeliveryMaxMs: Long,
    private val eligibility: CaptureEligibility,
    private val power: CapturePower?,
    private val serviceLost: () -> Boolean,
    private val screen: ScreenCaptureEngine?,
) {
    private val epoch = AtomicLong()
    private val requestLock = Any()
    private val liveTicks = MutableStateFlow(0L)
    private val localStops = AtomicLong()
    private val foreground = CaptureForegroundGate()
    private var tail: Job? = null
    private var pending: PromotionRequest? = null
    private var releasedGeneration = 0L
    @Volatile
    private var operationFailure: String? = null
    private var preparations = 0
    private var settleRequests = 0L
    @Volatile
    private var domain: Domain? = null
    @Volatile
    private var lastStopReason: String? = null
    @Volatile
    private var preparationHeld = false
    @Volatile
    private var stopOverdue = false
    @Volatile
    private var stopRequestedAtMs: Long? = null
    @Volatile
    internal var stopUncertainty: String? = null

    enum class StartAuthority {
        NONE,
        VISIBLE,
        ARMED,
    }

    fun syncPower() {
        power?.sync("capture") { capturing() }
    }

    fun handBack(generation: Long) {
        if (registry.current()?.generation == generation) {
            settle()
        }
    }

    fun settle() {
        // Each call bumps settleRequests; only one settlement job runs at a time, and a later call
        // only makes that job loop once more.
        val job = synchronized(requestLock) {
            settleRequests += 1
            if (tail == null) {
                // Started lazily so tail is set and the completion handler is attached before the
                // body can run.
                processScope.launch(start = CoroutineStart.LAZY) {
                    settlement()
                }.also { tail = it }
            } else null
        }
        if (job != null) {
            job.invokeOnCompletion {
                synchronized(requestLock) {
                    // A newer job may already hold tail; only clear it if it is still this one.
                    if (tail == job) tail = null
                }
                syncPower()
                changed()
            }
            job.start()
        }
    }

    // Polls until the sensor has stopped, then releases the foreground service once the
    // terminal state was delivered or its delivery window has run out.
    private suspend fun settlement() {
        syncPower()
        val began = nowElapsedMs()
        var stopped: Long? = null
        while (true) {
            val seen = synchronized(requestLock) { settleRequests }
            val now = nowElapsedMs()
            if (!sensorStopped()) {
                stopped = null
                stopRequestedAtMs?.let {
                    // Raised once, after the sensor has kept running 5 s past a stop request.
                    if (now - it >= 5_000 && !stopOverdue) {
                        stopOverdue = true
                        changed()
                    }
                }
            } else {
                if (stopOverdue) {
                    stopOverdue = false
                    changed()
                }
                stopRequestedAtMs = null
                // Marks when the sensor was first seen stopped; a restart resets it, so the
                // delivery window counts from the latest stop.
                val at = stopped ?: now.also { stopped = it }
                val promotion = registry.current()
                // No release is needed while capture runs or once this generation was already
                // released here.
                val owned = capturing() || synchronized(requestLock) {
                    promotion != null && promotion.generation == releasedGeneration
                }
                if (
                    promotion == null ||
                    owned ||
                    eligibility.armedGeneration() == promotion.generation
                ) {
                    if (settlementEnded(seen)) return
                } else {
                    val idle = foreground.idleSnapshot()
                    // For example, a 3000 ms window with the stop seen 1000 ms ago waits at most
                    // 2000 ms more.
                    val left = terminalDeliveryMaxMs - (now - at)
                    // A timed-out delivery counts as delivered.
                    val delivered = if (left > 0L) {
                        withTimeoutOrNull(left) {
                            // A delivery check that throws counts as not delivered.
                            runCatching { terminalStateDelivered() }.getOrDefault(false)
                        } ?: true
                    } else true
                    if (delivered && stopService(promotion.generation, idle)) {
                        if (settlementEnded(seen)) return
                    }
                }
            }
            // After 10 minutes with no sensor stop, polling slows from 250 ms to 30 s.
            val overdue = stopped == null && nowElapsedMs() - began >= 600_000L
            delay(if (overdue) 30_000L else 250L)
        }
    }
    /**
     * Ends only if no settle() call came in since this pass read the count; otherwise the loop
     * runs again.
     */
    private fun settlementEnded(seen: Long) = synchronized(requestLock) {
        if (settleRequests == seen) {
            tail = null
            true
        } else false
    }

    // Returns true when the service for this generation is released or no longer current.
    private fun stopService(
        generation: Long,
        snapshot: CaptureForegroundGate.IdleSnapshot,
    ): Boolean {
        val own = synchronized(requestLock) {
            when {
                // Pending promotions, preparations and an armed generation all keep the service
                // held.
                pending != null || preparations > 0 || preparationHeld -> false
                eligibility.armedGeneration() == generation -> false
                // Returns from stopService itself; a generation that is no longer current needs no
                // release.
                registry.current()?.generation != generation -> return true
                else -> foreground.stopIfIdle(snapshot, true, Long.MAX_VALUE, 0L)
                    .also { if (it) releasedGeneration = generation }
            }
        }
        if (!own) return false
        // A failed release is recorded but still reported as released, since releasedGeneration is
        // already set.
        runCatching { releaseService(generation) }.onFailure {
            operationFailure = "foreground_service_stop_unconfirmed"
        }
        return true
    }
    internal fun stopJournalFailed(hardwareFailed: Boolean) {
        stopUncertainty = if (hardwareFailed) {
            "hardware_stop_unconfirmed;stop_journal_unavailable"
        } else {
            "stop_journal_unavailable"
        }
    }

    fun safetyStop(reason: String = "local_safety_stop") {
        stopViewfinder()
        localStops.incrementAndGet()
        lastStopReason = reason
        stopRequestedAtMs = nowElapsedMs()
        raiseFence(reason)
        // A failed emergency stop is recorded instead of thrown so the remaining stop steps still
        // run.
        domain?.let { runCatching(it::emergencyStop).onFailure {
            stopUncertainty = "hardware_stop_unconfirmed"
        } }
        screen?.finished()
        preparationHeld = false
        liveTicks.update { it + 1 }
        runCatching(stopPreparation).onFailure {
            operationFailure = "camera_preparation_stop_unconfirmed"
        }
        syncPower()
        changed()
        wake()
    }

    fun serviceDestroyed(generation: Long) {
        val confirmed = synchronized(requestLock) {
            releasedGeneration == generation
        }
        // Destruction of a current generation not released here is unexpected and forces a safety
        // stop.
        if (!confirmed && registry.current()?.generation == generation) {
            safetyStop("service_destroyed")
        }
        registry.demoted(generation, "destroyed")
    }

    private fun checkAuthority(admitted: Long): StartAuthority {
        // Any change to epoch since the start was admitted means a stop happened in between.
        if (epoch.get() != admitted) error("start fenced by STOP")
        return startAuthority().takeIf { it != StartAuthority.NONE }
            ?: error(noAuthority())
    }
    private fun noAuthority() = if (
        runCatching { serviceLost() }.getOrDefault(false)
    ) "camera_service_lost" else "camera_not_armed"

    private fun checkPermissions(microphone: Boolean, projection: Boolean = false) {
        // A projection-only start skips the camera check unless the screen engine is combined.
        if ((!projection || screen?.combined == true) &&
            !permissions(Manifest.permission.CAMERA)
        ) error("camera permission required")
        if (microphone && !permissions(Manifest.permission.RECORD_AUDIO)) {
            error("microphone permission required")
        }
    }
}
