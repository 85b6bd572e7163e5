package video.pose.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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

    @Test fun theDocumentSwitchesToATranslationShownBesideItsSourceAndFollowsPlayback() {
        run.riderRun(copied = true, decodable = true)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "More" in run.text() }
        run.click("More")
        run.until { "Video document" in run.text() }
        run.click("Video document")
        // The texts of the transcript paragraph marked as the playback's.
        fun current() = run.nodes().filter { it.config.getOrNull(SemanticsProperties.Selected) == true }
            .flatMap { n -> n.children.flatMap { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } }
        // The source (English) document, one paragraph a part of the take; the take opens on the first part's.
        run.until { "Stream st1" in run.text() && "English" in run.text() && current().any { "Part 1:" in it } }
        // Sought into the second part (it starts at 66 ms of the 100), its paragraph is marked.
        run.nodes().first { "Seek" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.SetProgress].action!!(90f)
        run.until { current().any { "Part 2:" in it } && current().none { "Part 1:" in it } }
        // The menu offers French; made, it shows beside the English, line by line. The menu asks for frames without end,
        // so the looper is turned a task at a time from here on.
        run.click("English")
        run.turning { "Français" in run.text() && "Original" in run.text() }
        run.click("Français")
        run.turning { "Generate document" in run.text() }
        run.click("Generate document")
        run.turning { "[fr] Stream st1" in run.text() && "Stream st1" in run.text() }
        run.turning { current().any { it.startsWith("[fr] Part 2:") } && current().any { it.startsWith("00:00  Part 2:") } }
        // Back to English: the source alone.
        run.click("Français")
        run.turning { run.text().count { it == "English" } == 1 }
        run.click("English")
        run.turning { "Stream st1" in run.text() && run.text().none { it.startsWith("[fr]") } }
    }
}
