package video.pose.app.exit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraSnapshot
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.SensorPhase

/**
 * AppExit is the single shutdown path. It reads the current facts and asks
 * for confirmation ([ExitResult.ConfirmStop]) before stopping a recording.
 * It then takes the leases and re-reads the facts while holding them, since
 * the state can change between the first read and the acquire. Next it stops
 * a confirmed recording, turns availability and listening off, releases live
 * work and finishes the task.
 *
 * Calls are mutex-guarded, and a second concurrent call gets
 * [ExitResult.InFlight]. The leases are released on every outcome except
 * [ExitResult.Admitted], and the release runs uncancellable.
 */
class AppExit(private val ports: ExitPorts) {
    private val mutex = Mutex()

    @Volatile
    private var last: ExitResult? = null

    fun lastResult(): ExitResult? = last

    suspend fun run(stopConfirmed: Boolean = false): ExitResult {
        // tryLock does not wait, so an overlapping call returns InFlight at once instead of
        // queueing a second shutdown.
        if (!mutex.tryLock()) return ExitResult.InFlight
        try {
            val result = attempt(stopConfirmed)
            // Only finished attempts are stored; an InFlight answer leaves the previous result.
            last = result
            return result
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun attempt(stopConfirmed: Boolean): ExitResult {
        val before = readFactOrNull() ?: return ExitResult.TryAgain
        if (before.recording && !stopConfirmed) return ExitResult.ConfirmStop
        if (!acquireOrFalse()) return ExitResult.TryAgain
        // The leases stay held only once the exit is admitted.
        var admitted = false
        try {
            // A recording may have started after the first read, so confirmation is checked again
            // here.
            val fresh = readFactOrNull() ?: return ExitResult.TryAgain
            if (fresh.recording) {
                if (!stopConfirmed) return ExitResult.ConfirmStop
                val stopped = try {
                    ports.stopRecording()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a failed stop.
                    throw e
                } catch (e: Exception) {
                    false
                }
                if (!stopped) return ExitResult.StillStopping
            }
            try {
                ports.availabilityOffAck()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Best effort; the exit goes on.
            }
            try {
                ports.listenOffConfirmed()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Best effort; the exit goes on.
            }
            val released = try {
                ports.releaseLiveWork()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (!released) return ExitResult.Failed
            val finished = try {
                ports.finishTask()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (!finished) return ExitResult.Failed
            admitted = true
            return ExitResult.Admitted
        } finally {
            // Every early return above, including ConfirmStop and StillStopping, gives the leases
            // back.
            if (!admitted) releaseQuietly()
        }
    }

    private suspend fun acquireOrFalse(): Boolean =
        try {
            ports.acquireLeases()
        } catch (e: CancellationException) {
            // Releases even though the acquire threw, so leases taken before the failure are not
            // left held.
            releaseQuietly()
            throw e
        } catch (e: Exception) {
            releaseQuietly()
            false
        }

    private suspend fun readFactOrNull(): ExitFacts? =
        try {
            ports.readFacts()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    private suspend fun releaseQuietly() {
        // NonCancellable lets the release finish even when the caller is being cancelled, and
        // runCatching keeps a release failure from replacing the result or the exception in
        // flight.
        withContext(NonCancellable) {
            runCatching { ports.releaseLeases() }
        }
    }
}

/** Recording while stopping is still on or while a begin command is still pending time. */
fun recordingOn(snapshot: CameraSnapshot): Boolean =
    stoppingOn(snapshot) || snapshot.commands.values.any {
        // A begin command still waiting for time keeps this true even when no phase or interval is
        // live.
        it.command is BeginInterval &&
            it.result.disposition ==
            CommandDisposition.PENDING_TIME
    }

/** The sensor is in a live phase or an interval is still pending time or accepted. */
fun stoppingOn(snapshot: CameraSnapshot): Boolean =
    snapshot.state.phase in LIVE_PHASES ||
        snapshot.intervals.values.any {
            it.status == IntervalStatus.PENDING_TIME ||
                it.status == IntervalStatus.ACCEPTED
        }

/**
 * Any phase outside this set counts as stopped unless an interval is pending time or accepted.
 */
private val LIVE_PHASES = setOf(
    SensorPhase.START_REQUESTED,
    SensorPhase.RECORDING,
    SensorPhase.STOP_REQUESTED,
)
