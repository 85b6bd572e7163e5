package video.pose.app.camera

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.media.CapturePlatform

class CaptureController(
    private val platform: CapturePlatform,
    private val stopPreparation: () -> Unit,
    private val nowElapsedMs: () -> Long,
    private val idleGraceMs: Long,
) {
    @Volatile private var domain: Domain? = null
    @Volatile private var preparationHeld = false
    @Volatile private var idleReleased = false
    @Volatile private var lastUseMs = 0L
    @Volatile private var operationFailure: String? = null

    @Volatile private var idleSinceMs: Long? = null
    private val liveTicks = kotlinx.coroutines.flow.MutableStateFlow(0L)
    private val _attempt = kotlinx.coroutines.flow.MutableStateFlow<Attempt?>(null)

    private var pending: PromotionRequest? = null
    private var preparations = 0
    private val serial = Mutex()
    private val epoch = AtomicLong()
    private val requestLock = Any()
    private val foreground = CaptureForegroundGate()

    /** Aborts if the job was cancelled, then checks that the start is still admitted. */
    private fun admitStart(job: Job?, controller: CaptureController, sessionsAtEntry: Long, startToken: RecorderStartPermit) {
        job?.ensureActive()
        controller.checkStart(sessionsAtEntry, startToken)
    }

    /** Drops a touched but never issued preparation, unless the sensor is still active. */
    private fun retirePreparation(
        touched: Ref.BooleanRef,
        issued: Ref.BooleanRef,
        controller: CaptureController,
    ) {
        if (touched.element && !issued.element) {
            // A failed probe or a missing domain counts as not ACTIVE, so the preparation is
            // dropped.
            val dead = runCatching { controller.domain?.sensor() }.getOrNull() != video.pose.core.interval.SensorProbe.ACTIVE
            if (dead) {
                controller.preparationHeld = false
                controller.liveTicks.update { it + 1L }
                runCatching { controller.stopPreparation() }
                    .onFailure { controller.operationFailure = "camera_preparation_stop_unconfirmed" }
            }
        }
        // Cleared on every path, even when the preparation is kept.
        touched.element = false
    }

    /**
     * Frees the camera once the domain has stayed idle for [idleGraceMs], counted from the later of
     * when idleness was first seen and the last use. Idleness is observed again, and the epoch,
     * pending promotion, preparations and foreground admissions are re-checked under the serial
     * lock before releasing. The domain itself is not closed here; preparation is stopped only
     * when preview is not wanted.
     */
    private suspend fun releaseIdle(installed: Domain): Boolean {
        val now = nowElapsedMs()
        val observed = observedIdle(installed)
        if (!observed) {
            idleSinceMs = null
            return false
        }
        // Idleness start is recorded on first sight, and the grace counts from the later of it and
        // the last use: idle seen at 1000, last use at 1500 and grace 2000 give no release before
        // 3500.
        val since = idleSinceMs ?: now.also { idleSinceMs = it }
        if (now - maxOf(since, lastUseMs) < idleGraceMs) return false
        // Epoch is read before the snapshot, so any epoch change from here until the locked check
        // aborts the release.
        val expectedEpoch = epoch.get()
        val adm = try {
            foreground.idleSnapshot()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        return try {
            // Idleness is observed again after the snapshot; a busy result restarts the grace
            // period.
            if (!observedIdle(installed)) {
                idleSinceMs = null
                return false
            }
            // tryLock rather than lock: if another operation holds the serial lock, this pass
            // gives up instead of waiting.
            if (!serial.tryLock()) return false
            try {
                // Checks and state changes share one requestLock block, so a promotion or
                // preparation registered concurrently either blocks the release or sees it
                // complete.
                val freed = synchronized(requestLock) {
                    if (epoch.get() != expectedEpoch || pending != null || preparations > 0 ||
                        foreground.admissionsChangedSince(adm)
                    ) return@synchronized false
                    preparationHeld = false
                    liveTicks.update { it + 1L }
                    idleReleased = true
                    idleSinceMs = null
                    _attempt.value = null
                    true
                }
                if (freed) {
                    if (!previewWanted()) {
                        // A failed stop is recorded, not thrown, so the release still counts as
                        // done.
                        runCatching { stopPreparation() }
                            .onFailure { operationFailure = "camera_preparation_stop_unconfirmed" }
                    }
                    settle()
                }
                freed
            } finally {
                serial.unlock()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** Idle only if the platform is idle, the sensor is stopped and the domain reports idle; errors count as busy. */
    private suspend fun observedIdle(installed: Domain): Boolean {
        try {
            if (!platform.isIdle()) return false
            if (installed.sensor() != video.pose.core.interval.SensorProbe.STOPPED) return false
            return installed.idle()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
    }
}
