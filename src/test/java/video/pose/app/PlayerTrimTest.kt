package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipTrim
import video.pose.app.album.RunTrim
import video.pose.app.album.TrimKey
import video.pose.app.album.TrimRange

/** A target scan's trim suggestion in the clip player (used once, ignored once), and a trimmed take kept to its part. */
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

    /** The seek bar's position, in ms of the take; null while no take plays. */
    private fun position(): Float? = run.nodes().firstOrNull { "Seek" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        ?.config?.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current

    @Test fun aTrimmedTakeOpensPlaysAndSeeksInsideItsPart() {
        run.riderRun(copied = true, decodable = true)
        // The take (100 ms long) trimmed to 30..80 ms, as the Trim panel's Save keeps it (its nudges are longer than the take).
        val key = ClipKey("s1", "r1")
        run.call { run.graph.albumParts!!.trims.apply(key, RunTrim(30, 80)) }
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        // It opens at the trim's start; a point past its end is held at the end, back 5 s at the start.
        run.until { position() == 30f }
        run.nodes().first { "Seek" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.SetProgress].action!!(95f)
        run.until { position() == 80f }
        run.click("Back 5 seconds")
        run.until { position() == 30f }
        // Played, it stops at the trim's end.
        run.click("Play")
        run.turning { position() == 80f && "Play" in run.text() }
    }
}
