package video.pose.app.control

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp

/**
 * The control plane's realtime link as the running app keeps it (remote control and the run commands ride on it):
 * once the phone is enrolled, it logs in to RTM (the replacement in stubs/) with the token the server grants.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RealtimeLinkTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun anEnrolledPhoneInFrontIsConnected() {
        run.enrolled()
        run.until(30_000) { run.graph.view.value.realtimeConnected }
    }
}
