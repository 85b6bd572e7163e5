/*
 * Builds a CallFoldRow for a fold of two call cards as an activity's Compose content under
 * Robolectric. It then opens the fold by clicking the row whose text starts with the phone glyph,
 * and closes it again from Collapse. AppRun does the polling, text reading and clicking, and it is
 * stopped after every test.
 */
package video.pose.app.ui.calls

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.calls.CallTimelineEntry

/** A fold of a channel's calls: its row opens the per-call lines, and Collapse under them closes it again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallFoldRowTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun anOpenedFoldClosesFromItsCollapseControl() {
        // Both cards differ only in their first argument, so the fold holds two entries.
        val calls = listOf("c1", "c2").map { CallTimelineEntry.Card(it, 1_000L, null, null, false) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CallFoldRow(CallTimelineEntry.Fold(calls)) }
        // The composition may not have produced the row yet, so the test polls before it reads the
        // text to click.
        run.until { run.text().any { it.startsWith("📞") } }
        // click takes visible text, so the first string starting with the glyph names the fold's
        // own row.
        run.click(run.text().first { it.startsWith("📞") })
        run.until { "Collapse" in run.text() }
        run.click("Collapse")
        // Waiting for Collapse to leave the text shows that the fold closed, not just that the
        // click was sent.
        run.until { "Collapse" !in run.text() }
    }
}
