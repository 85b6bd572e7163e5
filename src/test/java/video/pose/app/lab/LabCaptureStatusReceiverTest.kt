/*
 * Launches the whole app under Robolectric through AppRun, waits until the graph has built a
 * capture controller, then sends the status broadcast and polls the receiver's log tag for its
 * gate line. The broadcast is sent only after a controller exists, because the gate line reports
 * on the attached controller.
 */
package video.pose.app.lab

import android.content.Intent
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

/** The capture status broadcast answers from the running app's camera: its gate line reads the attached controller. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class LabCaptureStatusReceiverTest {
    private val run = AppRun()

    /**
     * Runs after every test, including a failed one, so the launched app is always stopped.
     */
    @After fun stop() = run.stop()

    @Test fun theStatusBroadcastReportsTheCameraGate() {
        run.launch()
        run.until { run.graph.existingCaptureController() != null }
        // setPackage keeps delivery within this app's own receivers.
        run.app.sendBroadcast(Intent(LabCaptureStatusReceiver.ACTION).setPackage(run.app.packageName).putExtra("cmd", "status"))
        // Only the prefix is matched, so the test passes whether attached reads true or false.
        run.until { ShadowLog.getLogsForTag(LabCaptureStatusReceiver.TAG).any { it.msg.startsWith("status gate attached=") } }
    }
}
