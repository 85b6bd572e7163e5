package video.pose.app

import android.content.ClipboardManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** A take's video document, asked for in the clip player's ⋮ menu and answered by the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class VideoDocTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aTakesDocumentIsShownAndCopiedAsMarkdown() {
        run.riderRun(copied = true)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "More" in run.text() }
        run.click("More")
        run.until { "Video document" in run.text() }
        run.click("Video document")
        // The server's document of the take's stream: its title, summary, key point and transcript.
        run.until { "Stream st1" in run.text() && "Copy" in run.text() }
        run.click("Copy")
        val copied = (run.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()
        assertTrue(copied, copied.startsWith("# Stream st1\n") && "Recording from cam1" in copied)
    }
}
