package video.pose.app.ui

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

/** A paired camera phone's row on the Devices tab opens its live viewfinder; its close button and the system back leave it for Home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemoteViewfinderTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aPairedCameraOpensItsViewfinderFromTheDevicesTab() {
        run.enrolled()
        run.until { run.graph.rider.value != null }
        val mount = run.graph.existingMount()!!
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam-garage", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        val activity = run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        // Not seen lately, the phone is folded under Offline.
        run.until { "Offline (1)" in run.text() }
        run.click("Offline (1)")
        run.until { "Garage phone" in run.text() }
        run.click("Garage phone")
        // The viewfinder names the camera over its picture while the preview lease opens (or says why it can't).
        run.until(30_000) { run.text().any { it == "Connecting…" || it == "Can't connect" } }
        run.click("Close preview")
        run.until { "Offline (1)" in run.text() }
        // Opened again, the system back leaves it too.
        run.click("Offline (1)")
        run.until { "Garage phone" in run.text() }
        run.click("Garage phone")
        run.until(30_000) { run.text().any { it == "Connecting…" || it == "Can't connect" } }
        activity.onBackPressedDispatcher.onBackPressed()
        run.until { "Offline (1)" in run.text() }
    }
}
