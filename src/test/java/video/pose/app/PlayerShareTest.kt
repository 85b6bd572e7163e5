package video.pose.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The clip player's share sheet: the take's marks as CSV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerShareTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** The take r1 (cam1's, copied here) opened in the player from the Media tab's album. */
    private fun openTake() {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { run.labelled("Mark")?.config?.contains(SemanticsActions.SetText) == true }
    }

    @Test fun theTakesMarksAreSharedAsCsv() {
        run.riderRun(copied = true)
        openTake()
        run.labelled("Mark")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Heels down, chin up"))
        run.until { run.labelled("Add mark")?.let { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config } == true }
        run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
        run.until { "Heels down, chin up" in run.text() }

        run.click("Share & export")
        // The sheet asks for frames without end, so the looper is turned a task at a time from here on.
        run.turning { "Comments CSV" in run.text() }
        run.click("Comments CSV")
        var chooser: Intent? = null
        run.turning { shadowOf(run.app).nextStartedActivity?.also { chooser = it } != null }
        @Suppress("DEPRECATION")
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", shared.type)
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val rows = run.app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }.split("\r\n")
        assertEquals("time,frame,text,author,drawing", rows[0])
        assertEquals("00:00.000,,\"Heels down, chin up\",Me,no", rows[1])
    }
}
