package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipTrim
import video.pose.app.album.TrimKey
import video.pose.app.album.TrimRange

/** A target scan's trim suggestion in the clip player: used once, ignored once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerTrimTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aSuggestionIsUsedOnceAndIgnoredOnce() {
        run.riderRun(copied = true)
        val trims = run.graph.albumParts!!.trims
        val key = ClipKey("s1", "r1")
        val trimKey = TrimKey(key, "cam1")
        // The scan's outcome as the target scanner stores it (Robolectric decodes no video, so no scan finds one here).
        fun suggest() = run.call { trims.scanned(trimKey, "test", listOf(TrimRange("st1", 0, 50_000)), null) }
        suggest()
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { run.text().any { it.startsWith("Suggested trim") } }
        run.click("Use")
        run.until { "Save" in run.text() }
        run.click("Save")
        // Used: the trim opened on the suggestion is kept.
        run.until { trims.runTrims.value[key] != null }

        // Ignored: a new suggestion is dropped and its line goes.
        suggest()
        run.until { "Ignore" in run.text() }
        run.click("Ignore")
        run.until { trims.trims.value[trimKey]?.state == ClipTrim.State.NONE && run.text().none { it.startsWith("Suggested trim") } }
    }
}
