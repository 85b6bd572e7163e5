package video.pose.app

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.camera.BackgroundAvailability.Inactive
import video.pose.app.service.PoseService

/** The recording notice's actions, as PoseService receives them from the notification. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PoseServiceTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theStopAndDisarmActionTurnsTheBackgroundCameraOffAndLeavesNoServiceBehind() {
        val availability = run.graph.backgroundAvailability()
        availability.setEnabled(true)
        run.until { run.graph.appSettings.enabled() }
        val intent = Intent(run.app, PoseService::class.java).setAction(PoseService.ACTION_STOP_DISARM)
        val service = Robolectric.buildService(PoseService::class.java, intent).create().startCommand(0, 1).get()
        run.until { availability.state.value.inactive == Inactive.OFF }
        assertFalse(run.graph.appSettings.enabled())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
