/*
 * Launches the app, waits for the rider graph, and inserts one trusted peer row for a camera
 * phone. It then checks that Home shows "Offline (1)" and that clicking it reveals the peer's name
 * "Garage phone".
 */
package video.pose.app.rider

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.interval.TrustedPeerRow

/** The rider AppGraph creates once the camera graph attaches: a camera phone paired on this phone shows on Home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RiderStartTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aPairedCameraPhoneShowsOnHome() {
        run.launch()
        run.until { run.graph.rider.value != null }
        val dao = run.graph.existingMount()!!.db.trustedPeerDao()
        run.call { dao.insert(TrustedPeerRow("cam-garage", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        // The count of 1 matches the single peer row inserted above.
        run.until { "Offline (1)" in run.text() }
        run.click("Offline (1)")
        run.until { "Garage phone" in run.text() }
    }
}
