package video.pose.app

import android.content.Intent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.camera.BackgroundAvailability
import video.pose.app.chat.TalkService
import video.pose.app.exit.ExitFacts
import video.pose.app.exit.ExitPorts
import video.pose.app.service.PoseService

/**
 * The `ExitPorts` adapter backed by the graph's own state: every effect is delegated to the
 * owner the graph already holds (coordinator, rider, capture, talk seal, availability).
 */
internal class AppGraphExitPorts(private val graph: AppGraph) : ExitPorts {

    override suspend fun readFacts(): ExitFacts {
        // A voiceover that has not settled blocks reading the exit facts.
        if (!graph.voiceoverLifetime.exitSettled) throw AppGraph.ExitVoiceoverBusy()
        val live = ExitFacts(
            recording = graph.recordingHere(),
            listenOn = graph.appSettings.talkListen.value,
            availabilityOn = graph.availability.state.value.enabled,
        )
        return live
    }

    override suspend fun acquireLeases(): Boolean {
        // Already admitted: nothing to acquire.
        if (synchronized(graph.exitLock) { graph.exitHoldings.admitted }) return false
        // A failing camera reservation leaves no camera token; cancellation is re-thrown.
        val cameraToken: Long? = graph.existingComposition()?.let { composition ->
            try {
                composition.coordinator.beginExit()
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                null
            }
        }
        var riderToken: Long? = null
        graph._rider.value?.let { rider ->
            try {
                riderToken = rider.beginExit()
            } catch (c: CancellationException) {
                // Our own scope is dying — roll back the camera reservation, re-throw.
                cameraToken?.let { t ->
                    runCatching { graph.existingComposition()?.coordinator?.endExit(t) }
                }
                throw c
            } catch (_: Exception) {
                // A failing rider reservation leaves no rider token.
            }
        }
        // Publish both tokens in one move under the lock.
        synchronized(graph.exitLock) {
            graph.exitHoldings = AppGraph.ExitHoldings().apply {
                this.cameraToken = cameraToken
                this.riderToken = riderToken
            }
        }
        // True only means holdings were published; both tokens may be null.
        return true
    }

    override suspend fun stopRecording(): Boolean {
        // A recording held live by the rider on this phone is ended through the rider first.
        val rider = graph._rider.value
        if (rider != null && rider.liveOnThisPhone()) {
            rider.end().join()
            // Settled after the rider ends, so the capture owner is not stopped too.
            if (graph.awaitRecordingSettled(EXIT_RELEASE_BOUND_MS)) return true
        }
        // No capture owner counts as stopped.
        val owner = graph.capture ?: return true
        owner.safetyStop("exit_stop")
        // Wait for the recording to settle within a bound; if it does not, fall back to the sensor.
        if (graph.awaitRecordingSettled(EXIT_RELEASE_BOUND_MS)) return true
        // The sensor's answer decides when settling times out.
        return owner.sensorStopped()
    }

    override suspend fun releaseLeases() {
        // Take the holdings once; admitted holdings are left in place and nothing is released.
        val held = synchronized(graph.exitLock) {
            val h = graph.exitHoldings
            // This return leaves releaseLeases itself because synchronized is inline, and the lock
            // is still released; admitted holdings stay untouched.
            if (h.admitted) return
            // Holdings are cleared before any end runs, so a second call finds nothing and each
            // token is ended at most once, outside the lock.
            graph.exitHoldings = AppGraph.ExitHoldings()
            h
        }
        // Each end is contained on its own, so one failing release never skips the rest.
        held.cameraToken?.let { t -> runCatching { graph.existingComposition()?.coordinator?.endExit(t) } }
        held.riderToken?.let { t -> runCatching { graph._rider.value?.endExit(t) } }
        held.talkSealToken?.let { t -> runCatching { graph.exitTalkSeal()?.end(t) } }
    }

    override suspend fun availabilityOffAck(): BackgroundAvailability.OffAck =
        graph.availability.disableAndAwaitOff(true)

    override suspend fun listenOffConfirmed(): Boolean {
        // Each observation is bounded on its own; the stop request runs between them.
        val ledgerReachedOff = withTimeoutOrNull(LISTEN_OFF_CONFIRM_MS) { graph.sawListenOff() } == true
        val serviceStopRequested = runCatching {
            graph.app.stopService(Intent(graph.app, TalkService::class.java))
        }.isSuccess
        // A failed request counts as not confirmed.
        if (!serviceStopRequested) return false
        val dyingConfirmed = withTimeoutOrNull(LISTEN_OFF_CONFIRM_MS) { graph.sawListenServiceLeave() } == true
        // Both observations must succeed; the ledger result alone never confirms.
        return ledgerReachedOff && dyingConfirmed
    }

    override suspend fun releaseLiveWork() {
        // A voiceover that has not settled blocks releasing live work.
        if (!graph.voiceoverLifetime.exitSettled) throw AppGraph.ExitVoiceoverBusy()
        runCatching {
            // Stop the archive-tap player and wait for its release, bounded.
            graph.archiveTalkPlayerCache?.stopAndAwaitReleased(EXIT_RELEASE_READY_MS)
        }
        // Runs inline when already on the main thread; a failure here does not stop the seal step.
        runCatching { withContext(Dispatchers.Main.immediate) { graph.releaseLiveWorkOnMain() } }
        // Only with a talk seal: begin it, record its token, and wait for it to settle.
        graph.exitTalkSeal()?.let { seal ->
            val exitToken = seal.begin()
            // The token is recorded before waiting, so releaseLeases can still end the seal if
            // settling times out or throws.
            synchronized(graph.exitLock) { graph.exitHoldings.talkSealToken = exitToken }
            seal.awaitSettled(exitToken, EXIT_RELEASE_BOUND_MS)
        }
    }

    override suspend fun finishTask() {
        // Throws IllegalStateException before any stop request when there is no Activity.
        val task = checkNotNull(graph.exitActivity) { "no Activity to finish" }
        // A failing stop request is contained; the task is finished regardless.
        runCatching { graph.app.stopService(Intent(graph.app, PoseService::class.java)) }
        withContext(Dispatchers.Main.immediate) { graph.finishTaskOnMain(task) }
    }
}

/** Bound for waiting on recording and talk-seal settlement. */
private const val EXIT_RELEASE_BOUND_MS = 10_000L

/** Bound for each listen-off observation. */
private const val LISTEN_OFF_CONFIRM_MS = 2_000L

/** Bound for the archive-tap player's release. */
private const val EXIT_RELEASE_READY_MS = 2_000L
