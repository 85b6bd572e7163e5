/*
 * Starts face takes through FaceTrackRecorder.start with a scripted Driver, then checks the face
 * camera's reservation in FaceAvailability after each way a take can end. A VoiceoverLifetime
 * supplies the generation each take starts under, and it can be lost. A take's sealed result is
 * true after a normal finish and false after a capture failure. If the driver reports the camera
 * unclosed, availability stays quarantined and refuses new takes. All work runs on a
 * Default-dispatcher scope that is cancelled after each test.
 */
package video.pose.app.media

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.camera.CameraUseReservations

/** A voiceover's face take holds the face camera while it runs and gives it back sealed, whether
 *  its owner ends it, the voiceover is lost, or the capture breaks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceTrackTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The lifetime and availability are shared by every take in a test, so a second start sees the
     * first take's reservation.
     */
    private val lifetime = VoiceoverLifetime({ true }, scope, {})
    private val availability = FaceAvailability()

    @After fun stop() = scope.cancel()

    /**
     * Keeps the failure callback so a test can break the capture on demand, counts stop calls, and
     * passes closes to stop's callback as whether the camera closed.
     */
    private class Driver(val closes: Boolean = true) : FaceTrackRecorder.Driver {
        var failed: (() -> Unit)? = null
        var stops = 0
        override fun start(failed: () -> Unit) { this.failed = failed }
        override fun switchLens() = true
        override fun zoom(ratio: Float) = Unit
        // Calls back at once, so the close result is known before stop returns.
        override fun stop(closed: (Boolean) -> Unit) { stops++; closed(closes) }
    }

    /**
     * Begins a recording generation before each take; the !! fails the test if the lifetime
     * refuses. failures is a one-slot array so the callback can bump a count the test reads.
     */
    private fun start(driver: Driver, failures: IntArray = IntArray(1)): FaceTrackRecorder? {
        val generation = lifetime.begin(VoiceoverLifetime.Kind.RECORDING)!!
        return FaceTrackRecorder.start(availability, lifetime, generation, scope, { true }, { driver }, { failures[0]++ }, {})
    }

    /**
     * Reads the face camera's reservation state from a fresh snapshot.
     */
    private fun state() = availability.reservations.snapshot().state

    @Test fun finishSealsAndFreesTheFaceCamera() = runBlocking {
        val driver = Driver()
        val track = start(driver)!!
        assertEquals(CameraUseReservations.State.BUSY, state())
        // A second take can't have the face camera while one runs.
        assertNull(FaceTrackRecorder.start(availability, lifetime, lifetime.snapshot.generation, scope, { true }, { Driver() }, {}, {}))
        track.finish()
        assertTrue(withTimeout(1_000) { track.sealed.await() })
        assertFalse(track.active)
        assertEquals(CameraUseReservations.State.AVAILABLE, state())
        // Finishing an already sealed take must not reach the driver again: stops stays at 1.
        track.finish()
        assertEquals(1, driver.stops)
    }

    @Test fun lostVoiceoverStopsTheTake() = runBlocking {
        val driver = Driver()
        val track = start(driver)!!
        // Losing the voiceover alone, with no finish call, must seal the take and free the camera.
        lifetime.lose("background")
        assertTrue(withTimeout(1_000) { track.sealed.await() })
        assertEquals(CameraUseReservations.State.AVAILABLE, state())
    }

    @Test fun brokenCaptureEndsTheTakeAndAnUnclosedCameraQuarantines() = runBlocking {
        val failures = IntArray(1)
        val driver = Driver(closes = false)
        val track = start(driver, failures)!!
        // Fires the callback the driver kept in start, as a broken capture would.
        driver.failed!!()
        // A broken capture seals false, unlike a finished take.
        assertFalse(withTimeout(1_000) { track.sealed.await() })
        withTimeout(1_000) { while (failures[0] < 1) delay(10) }
        // Waits for the first failure report, then allows 50 ms for a duplicate before asserting
        // exactly one.
        delay(50)
        assertEquals(1, failures[0])
        // The driver said the camera did not close, so the camera is quarantined and the next
        // start returns null.
        assertTrue(availability.quarantined)
        assertNull(FaceTrackRecorder.start(availability, lifetime, lifetime.snapshot.generation, scope, { true }, { Driver() }, {}, {}))
    }
}
