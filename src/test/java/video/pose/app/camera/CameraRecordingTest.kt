package video.pose.app.camera

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.core.interval.IntervalEndReason

/**
 * Recording on this phone as the record page presses it (this phone chosen, then begin), through the capture
 * controller AppGraph starts. The app on screen gives the controller its start authority, so the run is taken up and
 * answered; Robolectric has no encoder whose synthetic-frame measurement (EGL into the encoder's input surface) passes,
 * so the plans hold no choice and the run ends as a capture failure rather than waiting for ever.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CameraRecordingTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aRunOnThisPhoneIsAnsweredByItsCaptureController() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        run.enrolled()
        run.until { run.graph.rider.value != null && run.graph.existingCaptureController() != null }
        val rider = run.graph.rider.value!!
        run.call { rider.choose(run.graph.existingMount()!!.deviceId).join() }
        run.until { rider.view.value.canBegin }
        run.call { rider.begin().join() }
        run.until(60_000) { rider.view.value.endReason != null }
        assertEquals(IntervalEndReason.CAPTURE_FAILURE, rider.view.value.endReason)
    }
}
