package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The clip player's marks: one's text edited and another removed from its edit sheet (a long press on its row). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerMarksTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aMarkEditedAndAnotherRemovedAreKeptOnReopenAndOnTheServer() {
        val (me, _) = run.riderRun(copied = true)
        fun openTake() {
            run.until { run.text().any { it.endsWith(" · Recorded") } }
            run.click(run.text().first { it.endsWith(" · Recorded") })
            run.until { run.labelled("Mark")?.config?.contains(SemanticsActions.SetText) == true }
        }
        fun addMark(words: String) {
            run.labelled("Mark")!!.config[SemanticsActions.SetText].action!!(AnnotatedString(words))
            run.until { run.labelled("Add mark")?.let { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config } == true }
            run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
            run.until { words in run.text() }
        }
        fun marks() = run.send("GET", "/media/v4/recordings/marks?after=0", me)
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        addMark("Heels down")
        addMark("Chin up")
        run.until(30_000) { "Heels down" in marks() && "Chin up" in marks() }

        run.hold("Heels down")
        run.until { "Edit mark" in run.text() }
        // The dialog's field, holding the mark's text.
        run.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Heels down" }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("Heels deep"))
        run.click("Save")
        run.until { "Edit mark" !in run.text() && "Heels deep" in run.text() }
        run.hold("Chin up")
        run.until { "Edit mark" in run.text() }
        run.click("Remove")
        run.until { "Edit mark" !in run.text() && "Chin up" !in run.text() }
        run.until(30_000) { marks().let { """"text":"Heels deep"""" in it && "Chin up" !in it && """"deleted":true""" in it } }

        run.click("Back")
        openTake()
        run.until { "Heels deep" in run.text() && "Chin up" !in run.text() && "Heels down" !in run.text() }
    }
}
