/*
 * Adapts the camera composition to the capture controller's domain interface by forwarding calls
 * to its coordinator, journal, driver and clock. Most queries read a journal snapshot and reduce
 * it to phases, key sets or a fence mark, and several turn any failure other than cancellation
 * into null. An emergency stop first halts the hardware directly, then journals the stop in a
 * coroutine whose job is kept so stopCommitted can wait for it.
 */
package video.pose.app.camera

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.CameraDeadlines
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorPhase
import video.pose.core.interval.SensorProbe
import video.pose.core.util.Ids

internal class CaptureDomain(
    private val composition: CameraComposition,
    private val controller: CaptureController,
) : CaptureController.Domain {
    /**
     * Job of the most recent emergency-stop journaling; null until one is launched, so
     * stopCommitted returns at once. Volatile because emergencyStop writes it from non-suspending
     * code and stopCommitted reads it from a coroutine.
     */
    @Volatile private var stopCommit: Job? = null

    override suspend fun recover(): SensorProbe =
        composition.coordinator.recoverForeground("foreground_${Ids.uuid()}")

    override suspend fun retryPendingTime() {
        composition.coordinator.retryPendingTime()
    }

    override suspend fun tick() {
        composition.coordinator.tick()
    }

    override suspend fun mark(): CaptureController.JournalMark? =
        try {
            val snapshot = composition.journal.read(CameraJournalScope.STATE)
            CaptureController.JournalMark(snapshot.state.executionId, snapshot.state.stopFenceRevision)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }

    override fun sensor(): SensorProbe = composition.driver.probeSensor()

    override suspend fun idle(): Boolean {
        // Called with its result discarded, so whatever it does runs before the snapshot is read;
        // an exception from it propagates out of idle.
        composition.coordinator.currentSettings()
        val snapshot = composition.journal.read(CameraJournalScope.ACTIVE)
        return snapshot.state.phase == SensorPhase.IDLE &&
            snapshot.intervals.isEmpty() &&
            snapshot.previews.isEmpty()
    }

    override suspend fun look(): CaptureController.Look? = try {
        val snapshot = composition.journal.read(CameraJournalScope.ACTIVE)
        val now = composition.cameraTime.now()
        // One snapshot and one clock reading feed every field, so the deadline and pending expiry
        // are computed against the same now.
        CaptureController.Look(
            now.elapsedMs,
            CameraDeadlines.next(snapshot, now),
            snapshot.state.phase,
            snapshot.intervals.keys.toSet(),
            snapshot.previews.keys.toSet(),
            CameraDeadlines.pendingExpiry(snapshot, now),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    override suspend fun runningExecution(): Long? {
        val state = composition.journal.read(CameraJournalScope.STATE).state
        // Only the start-requested, recording and stop-requested phases count as running; every
        // other phase yields null.
        return if (
            state.phase == SensorPhase.START_REQUESTED ||
            state.phase == SensorPhase.RECORDING ||
            state.phase == SensorPhase.STOP_REQUESTED
        ) {
            state.executionId
        } else {
            null
        }
    }

    override suspend fun demand(): Set<RunKey>? = try {
        composition.coordinator.currentSettings()
        composition.journal.read(CameraJournalScope.ACTIVE).intervals.keys.toSet()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    override suspend fun previews(): Set<PreviewKey>? = try {
        composition.coordinator.currentSettings()
        composition.journal.read(CameraJournalScope.ACTIVE).previews.keys.toSet()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    override suspend fun fence(): Long? {
        // Builds a local stop for this device, then submits it in-process under the device's own
        // authenticated delivery.
        val stop = composition.coordinator.prepareLocalStop("camera-local:${controller.mount.deviceId}", 0L)
        val reply = composition.coordinator.handle(
            stop.command,
            AuthenticatedDelivery(controller.mount.deviceId, DeliveryRoute.IN_PROCESS),
            stop,
        )
        // A revision is returned only when the reply is both durable and accepted; a rejected or
        // non-durable reply gives null.
        return reply.cameraRevision.takeIf { reply.durable && reply.disposition == CommandDisposition.ACCEPTED }
    }

    override suspend fun stopCommitted() {
        stopCommit?.join()
    }

    override fun emergencyStop() {
        // The hardware stop runs first and its failure is only recorded, so journaling is
        // attempted even when the driver throws.
        val failed = runCatching { composition.driver.emergencyStop() }.isFailure
        controller.stopUncertainty = if (failed) "hardware_stop_unconfirmed" else null
        val local = try {
            composition.coordinator.prepareLocalStop("camera-local:${controller.mount.deviceId}", 0L)
        } catch (_: Exception) {
            controller.stopJournalFailed(failed)
            return
        }
        // Undispatched start runs the coroutine on the calling thread up to its first suspension.
        stopCommit = controller.processScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // A failed or non-durable journal write marks the stop journal failed; the controller
            // is woken either way.
            controller.emergencyStop(composition, local, failed)
        }
    }
}
