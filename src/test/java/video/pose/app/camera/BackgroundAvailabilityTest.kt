/*
 * Exercises BackgroundAvailability with a shared ForegroundPromotionRegistry, an in-memory setting
 * and a scripted capture. Arm and release requests from the class are recorded as ids. serviceArms
 * then plays the service: it looks up the request by the last arm id, promotes a new registry
 * generation and acknowledges it. The tests check the resulting state, the capture's eligibility
 * and which generations were released, covering permission, turn-off fencing, lost promotion,
 * default-on and screen-recording holds.
 */
package video.pose.app.camera

import android.Manifest
import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.camera.BackgroundAvailability.Fence
import video.pose.app.camera.BackgroundAvailability.Inactive
import video.pose.app.camera.BackgroundAvailability.Status

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackgroundAvailabilityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val registry = ForegroundPromotionRegistry()
    /**
     * Ids passed to the arm callback, newest last; serviceArms reads the last one.
     */
    private val armed = mutableListOf<Long>()
    /**
     * Generations handed to the release callback.
     */
    private val released = mutableListOf<Long>()

    /**
     * save and saveDefaultOn always report success and store the value.
     */
    private class Saved(var on: Boolean = false) : BackgroundAvailability.Setting {
        override fun enabled() = on
        override fun save(enabled: Boolean) = true.also { on = enabled }
        override fun saveDefaultOn() = true.also { on = true }
    }

    private inner class Capture(var fence: Fence) : BackgroundAvailability.Capture {
        override val eligibility = CaptureEligibility(registry)
        var pendingDuringFence = false
        val stops = mutableListOf<String>()
        /**
         * The second field grows with each safety stop, so a stop changes the mark.
         */
        override suspend fun stopMark() = BackgroundAvailability.StopMark(1, stops.size.toLong())
        override suspend fun establishStartFence(since: BackgroundAvailability.StopMark): BackgroundAvailability.FenceResult {
            // Records whether the fence was marked pending while it was being set up, which the
            // turn-off test asserts.
            pendingDuringFence = eligibility.fencePending
            return BackgroundAvailability.FenceResult(fence, since)
        }
        override fun availabilityChanged() {}
        override fun safetyStop(reason: String) { stops += reason }
    }

    /**
     * Unconfined runs launched work at once on the calling thread, so state is already updated
     * when a call returns.
     */
    private fun availability(setting: Saved, capture: Capture?) = BackgroundAvailability(
        app, setting, CoroutineScope(Dispatchers.Unconfined), { capture }, { armed += it }, { released += it }, registry,
    )

    /** What PoseService does with an arm request: promote under a new generation, then acknowledge. */
    private fun serviceArms(availability: BackgroundAvailability): Long {
        // The request must still be allowed before promotion. The microphone flag passes from the
        // request to the registry, and acknowledge receives registry.current().
        val request = checkNotNull(availability.armRequest(armed.last()))
        assertTrue(availability.armStillAllowed(request))
        val generation = registry.newInstance()
        registry.promoted(generation, true, request.microphone, 0L)
        request.acknowledge(registry.current())
        return generation
    }

    @Test fun armingNeedsTheCameraPermissionThenHoldsTheServicesPromotion() {
        val setting = Saved(on = true)
        val capture = Capture(Fence.ESTABLISHED)
        val missing = availability(setting, capture)
        // Without the camera permission the feature is inactive and nothing is armed, even with
        // the setting on.
        assertEquals(Inactive.CAMERA_PERMISSION, missing.state.value.inactive)
        assertTrue(armed.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val availability = availability(setting, capture)
        // The status stays enabling until the service acknowledges, then becomes active.
        assertEquals(Status.ENABLING, availability.state.value.status)
        val generation = serviceArms(availability)
        assertEquals(Status.ACTIVE, availability.state.value.status)
        assertEquals(generation, capture.eligibility.armedLifetime()?.generation)
        // A stale arm id finds nothing.
        assertNull(availability.armRequest(armed.last()))
    }

    @Test fun turningOffFencesStartsAndLetsTheServiceGoUnlessACaptureStillNeedsIt() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val capture = Capture(Fence.EXTENDED)
        val setting = Saved(on = true)
        val availability = availability(setting, capture)
        serviceArms(availability)
        // With an extended fence and false passed, the capture keeps the service: nothing is
        // released, but the setting is saved off, the arm is dropped and the pending fence mark is
        // cleared afterwards.
        val kept = availability.disableAndAwaitOff(false)
        assertEquals(Fence.EXTENDED, kept.fence)
        assertTrue(capture.pendingDuringFence)
        assertFalse(capture.eligibility.fencePending)
        assertNull(capture.eligibility.armedLifetime())
        assertTrue(released.isEmpty())
        assertFalse(setting.on)
        assertEquals(Inactive.OFF, availability.state.value.inactive)

        capture.fence = Fence.STOPPED
        availability.setEnabled(true)
        val generation = serviceArms(availability)
        // With a stopped fence and true passed, the capture is stopped with background_disarm and
        // the armed generation is released.
        assertEquals(Fence.STOPPED, availability.disableAndAwaitOff(true).fence)
        assertEquals(listOf("background_disarm"), capture.stops)
        assertEquals(listOf(generation), released)
    }

    @Test fun aLostPromotionInterruptsAndTheDefaultOnlyTurnsOnWhenNothingChangedMeanwhile() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val capture = Capture(Fence.ESTABLISHED)
        val setting = Saved(on = false)
        val availability = availability(setting, capture)
        val since = availability.settingGeneration()
        // Changing the setting moves settingGeneration past since, so default-on with the older
        // value does nothing, while the fresh value turns it on.
        availability.setEnabled(false)
        assertFalse(availability.turnOnByDefault(since) { true }.turnedOn)
        assertFalse(setting.on)
        assertTrue(availability.turnOnByDefault(availability.settingGeneration()) { true }.turnedOn)

        val generation = serviceArms(availability)
        // Demoting the armed generation marks the feature interrupted and disarms the capture.
        registry.demoted(generation, "destroyed")
        assertEquals(Inactive.INTERRUPTED, availability.state.value.inactive)
        assertNull(capture.eligibility.armedGeneration())
        assertTrue(availability.serviceLost())
    }

    @Test fun aScreenRecordingHoldsTheCameraOffUntilItsHandleCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val capture = Capture(Fence.ESTABLISHED)
        val availability = availability(Saved(on = true), capture)
        serviceArms(availability)
        val hold = availability.suspendForScreen()
        assertNull(capture.eligibility.armedGeneration())
        val before = armed.size
        // Closing the hold twice produces a single new arm request, and that request can be found.
        hold.close()
        hold.close()
        assertEquals(before + 1, armed.size)
        assertNotNull(availability.armRequest(armed.last()))
    }
}
