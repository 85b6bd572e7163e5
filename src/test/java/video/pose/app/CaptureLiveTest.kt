package video.pose.app

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.core.interval.SensorProbe

/**
 * The entry view follows this phone's capture owner from the first start in front: attached, and the camera's
 * execution as its journal and sensor tell it, left idle by a run this phone's camera refused (see CameraRecordingTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CaptureLiveTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theEntryViewFollowsThisPhonesCamera() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        run.enrolled()
        run.until { run.graph.view.value.captureAttached && run.graph.view.value.camera != null && run.graph.rider.value != null }
        val before = run.graph.view.value.camera!!.executionId
        val rider = run.graph.rider.value!!
        run.call { rider.choose(run.graph.existingMount()!!.deviceId).join() }
        run.until { rider.view.value.canBegin }
        run.call { rider.begin().join() }
        run.until(60_000) { rider.view.value.endReason != null }
        // The camera's admission refuses the start (Robolectric's plans hold no encoder): no execution begins.
        run.until { run.graph.view.value.cameraIdle }
        assertEquals(before, run.graph.view.value.camera!!.executionId)
        assertEquals(SensorProbe.STOPPED, run.graph.view.value.camera?.probe)
    }
}
