package video.pose.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.ui.settings.SettingsTitleTag

/**
 * Settings > About > My targets: a target made from a picture picked through the system picker, its box kept in the
 * editor, saved selected, then tested on a picked video (Robolectric decodes no video, so the test's failure shows).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TargetEditorTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** The system picker answers the next request it was started with by [picked], whose bytes are [bytes]. */
    private fun pick(activity: Activity, picked: String, bytes: ByteArray) {
        val uri = Uri.parse("content://media/picker/0/$picked")
        shadowOf(run.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        run.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Taps the settings title as a finger does (three taps show About). */
    @Suppress("UNCHECKED_CAST")
    private fun tapTitle() {
        val root = run.roots.filter { it.view.isAttachedToWindow }.first { r ->
            r.semanticsOwner.getAllSemanticsNodes(false).any { it.config.getOrNull(SemanticsProperties.TestTag) == SettingsTitleTag }
        }
        Snapshot.sendApplyNotifications()
        root.measureAndLayoutForTest()
        val at = root.semanticsOwner.getAllSemanticsNodes(false).first { it.config.getOrNull(SemanticsProperties.TestTag) == SettingsTitleTag }
            .boundsInRoot.center
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0))
        }
    }

    @Test fun aTargetMadeFromAPictureIsSavedSelectedAndTestedOnAVideo() {
        run.enrolled()
        run.graph.appSettings.setGuestMode(true)
        // Frames come as the looper's clock is idled, not at once: Devices animates without end.
        ShadowChoreographer.setPaused(true)
        val activity = run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { runCatching { run.click("Settings") }.isSuccess }
        run.until { "Controls & prompts" in run.text() }
        repeat(3) { tapTitle(); run.until { true } }
        run.until { "About & advanced" in run.text() }
        run.click("About & advanced")
        run.until { "My targets" in run.text() }
        run.click("My targets")
        run.until { "Add target" in run.text() }

        // A picture of someone in a red top and blue trousers on grey.
        val picture = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GRAY)
            for (x in 30 until 60) for (y in 30 until 150) setPixel(x, y, if (y < 85) Color.RED else Color.BLUE)
        }
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        run.click("Add target")
        pick(activity, "1", png)
        run.until { "Save target" in run.text() && "Person" in run.text() }
        run.click("Save target")
        run.until { "Target 1" in run.text() && "1 selected, up to 16." in run.text() }

        run.click("Test recognition with a video…")
        pick(activity, "2", ByteArray(64))
        run.until { run.text().any { it.startsWith("Could not test this video") } }
    }
}
