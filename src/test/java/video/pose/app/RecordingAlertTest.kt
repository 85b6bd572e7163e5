package video.pose.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer

/** A run taken up by this phone's camera while the phone sleeps lights it: the alert's notice and the lock-screen window, until the run ends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordingAlertTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aRunOnThisPhoneAsleepRaisesTheAlertAndItsEndClearsIt() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Frames come as the looper's clock is idled: a recording animates without end.
        ShadowChoreographer.setPaused(true)
        val activity = run.signedOut()
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
        run.click("Record")
        run.until { "Multi-angle" in run.text() }
        run.click("Multi-angle")
        run.until { "Record with this phone" in run.text() }
        run.click("Record with this phone")
        run.until { run.graph.rider.value!!.view.value.canBegin }
        // The screen goes off before the run begins.
        shadowOf(run.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        run.until { runCatching { tapRecord() }.isSuccess }
        val notices = shadowOf(run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        run.until(30_000) { notices.getNotification(1002) != null && shadowOf(activity).showWhenLocked }
        // Robolectric's camera never records: the run ends, and the alert with it.
        run.until(30_000) { notices.getNotification(1002) == null && !shadowOf(activity).showWhenLocked }
    }

    /** Taps the record button (its REC is labelled as the Record tab is). */
    private fun tapRecord() {
        val button = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Record" } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .first { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }
        checkNotNull(button.config[SemanticsActions.OnClick].action).invoke()
    }
}
