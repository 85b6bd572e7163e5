package video.pose.app.media

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivity
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp

/**
 * Recording the screen from the record page: with Screen as this device's source, the shutter asks the system's
 * MediaProjection consent, and the granted consent arms the capture controller's screen engine. Robolectric has no
 * encoder that takes surface input, so the engine refuses to arm ("screen encoder unavailable") and the page shows
 * the app's own failure, with no run begun.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ScreenRecordingTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theShutterAsksConsentAndArmsTheScreenEngine() {
        val activity = run.launch()
        run.until { run.graph.rider.value != null && run.graph.existingCaptureController() != null }
        run.until { "Record" in run.text() }
        run.click("Record")
        run.until { "Screen" in run.text() }
        run.click("Screen")
        run.until { "Record screen" in run.text() }
        // The tab is labelled Record too; the shutter is the control described so.
        fun shutter() = run.nodes().firstOrNull { "Record" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        run.until { shutter() != null }
        val shutter = shutter()!!
        checkNotNull(shutter.config[SemanticsActions.OnClick].action).invoke()
        var asked: ShadowActivity.IntentForResult? = null
        run.until { asked = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action != PERMISSIONS }; asked != null }
        assertEquals("com.android.systemui", asked!!.intent.component?.packageName)
        shadowOf(activity).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().putExtra("projection", "granted"))
        run.until { "Could not start screen recording. Try again." in run.text() }
        assertNull(run.graph.rider.value!!.view.value.run)
    }

    private val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
}
