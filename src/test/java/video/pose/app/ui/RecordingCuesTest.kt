/*
 * Enrols the app, stores a trusted peer straight in the mount's database, waits until the rider
 * lists it as a camera, chooses it, and begins a run. The test passes once a log line starting
 * with "cue=" appears under the feedback tag.
 */
package video.pose.app.ui

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.interval.TrustedPeerRow

/** While the app is on screen, a run begun on a paired camera phone is told as a cue (voice, tones, vibration). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordingCuesTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aRunBegunOnAPairedCameraIsToldAsACue() {
        run.enrolled()
        run.until { run.graph.rider.value != null }
        val mount = run.graph.existingMount()!!
        // The rider's camera list only shows "cam-garage" after this row exists, which is why the
        // next wait follows it.
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam-garage", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        val rider = run.graph.rider.value!!
        run.until { rider.view.value.cameras.any { it.id == "cam-garage" } }
        run.call { rider.choose("cam-garage").join() }
        run.until { "Devices" in run.text() }
        run.call { rider.begin().join() }
        // A longer limit than the other waits: the cue is logged some time after the run begins.
        run.until(30_000) { ShadowLog.getLogsForTag("PoseRecordingFeedback").any { it.msg.startsWith("cue=") } }
    }
}
