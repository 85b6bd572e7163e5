/*
 * Runs AppExit against a scripted ExitPorts fake that logs each port call by name. Each test
 * checks both the returned ExitResult and the exact call order. That order is how the tests show
 * when leases are taken, when the recording is stopped, and whether leases are given back or the
 * task finishes.
 */
package video.pose.app.exit

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.camera.BackgroundAvailability

/** Quitting: a recording is stopped only once confirmed, and the leases are given back unless the exit is admitted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppExitTest {
    /**
     * stops fixes what stopRecording reports. releases = false makes releaseLiveWork throw after
     * logging its call.
     */
    private class Ports(
        var facts: List<ExitFacts>,
        val stops: Boolean = true,
        val releases: Boolean = true,
    ) : ExitPorts {
        val calls = mutableListOf<String>()
        /**
         * The list is a queue: each read takes the head and drops it while more than one entry
         * remains. The last entry then answers every later read; listOf(A, B) reads A, then B, B,
         * and so on.
         */
        override suspend fun readFacts(): ExitFacts = facts.first().also { if (facts.size > 1) facts = facts.drop(1) }
        /**
         * check throws IllegalStateException when releases is false, and the call is already
         * logged by then.
         */
        override suspend fun releaseLiveWork() { calls += "release"; check(releases) }
        override suspend fun listenOffConfirmed(): Boolean = true.also { calls += "listenOff" }
        override suspend fun availabilityOffAck(): BackgroundAvailability.OffAck? = null.also { calls += "availabilityOff" }
        override suspend fun acquireLeases(): Boolean = true.also { calls += "acquire" }
        override suspend fun stopRecording(): Boolean = stops.also { calls += "stop" }
        override suspend fun releaseLeases() { calls += "releaseLeases" }
        override suspend fun finishTask() { calls += "finish" }
    }

    private fun exit(ports: Ports, confirmed: Boolean) = runBlocking { AppExit(ports).run(confirmed) }

    @Test fun quitAsksBeforeStoppingARecordingAndFinishesOnceConfirmed() {
        val asked = Ports(listOf(ExitFacts(recording = true)))
        assertEquals(ExitResult.ConfirmStop, exit(asked, confirmed = false))
        // An unconfirmed exit with a recording touches no port, not even the leases.
        assertEquals(emptyList<String>(), asked.calls)

        val confirmed = Ports(listOf(ExitFacts(recording = true)))
        assertEquals(ExitResult.Admitted, exit(confirmed, confirmed = true))
        assertEquals(listOf("acquire", "stop", "availabilityOff", "listenOff", "release", "finish"), confirmed.calls)
    }

    @Test fun leasesGoBackWhenARecordingStartsMeanwhileOrTheStopOrReleaseFails() {
        // The first read shows no recording and the second shows one. The leases are acquired,
        // then given back, and the user is asked to confirm.
        val started = Ports(listOf(ExitFacts(), ExitFacts(recording = true)))
        assertEquals(ExitResult.ConfirmStop, exit(started, confirmed = false))
        assertEquals(listOf("acquire", "releaseLeases"), started.calls)

        val stuck = Ports(listOf(ExitFacts(recording = true)), stops = false)
        // A stop that reports false ends as StillStopping, with the leases handed back as the last
        // call.
        assertEquals(ExitResult.StillStopping, exit(stuck, confirmed = true))
        assertEquals("releaseLeases", stuck.calls.last())

        val busy = Ports(listOf(ExitFacts()), releases = false)
        assertEquals(ExitResult.Failed, exit(busy, confirmed = false))
        // The failing release of live work ends as Failed. The leases are then released and
        // finishTask is never called.
        assertEquals(listOf("acquire", "availabilityOff", "listenOff", "release", "releaseLeases"), busy.calls)
    }
}
