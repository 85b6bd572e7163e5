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
import video.pose.app.service.UploadService

/** The foreground services as the app starts them: PoseService with its notice's actions, UploadService. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ServicesTest {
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

    @Test fun uploadServiceWithNothingRunnablePromotesThenStopsItself() {
        run.launch()
        run.until { run.graph.existingMount() != null }
        val service = Robolectric.buildService(UploadService::class.java).create().startCommand(0, 1).get()
        assertEquals(UploadService.ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }
}
