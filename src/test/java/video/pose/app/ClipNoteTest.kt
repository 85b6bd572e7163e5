/*
 * Types a note into the clip player's Info view, saves it, and waits until the album's reviews
 * hold it under the take's key. It then reopens the take from the Media tab and checks that the
 * note field shows the saved text.
 */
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
import video.pose.app.album.ClipKey

/** A note on a take, written in the clip player's info and kept in the album's reviews. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ClipNoteTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aNoteTypedInThePlayerIsKeptAndShownWhenTheTakeIsOpenedAgain() {
        // The take checked at the end is keyed as session s1, run r1.
        run.riderRun(copied = true)
        // The take's info, opened in the player from the take's card in the Media tab's album.
        fun openInfo() {
            run.until { run.text().any { it.endsWith(" · Recorded") } }
            run.click(run.text().first { it.endsWith(" · Recorded") })
            run.until { "Info" in run.text() }
            run.click("Info")
            // The field counts as ready only once it offers SetText, meaning it can take input.
            run.until { run.labelled("Note")?.config?.contains(SemanticsActions.SetText) == true }
        }
        run.until { "Media" in run.text() }
        run.click("Media")
        openInfo()
        // The note is entered through the field's SetText semantics action.
        run.labelled("Note")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Chin up"))
        run.click("Save")
        // Both conditions matter: the review must be stored, and the Note field must be gone,
        // showing the info view has closed.
        run.until { run.graph.albumParts!!.reviews.reviews.value[ClipKey("s1", "r1")]?.note == "Chin up" && "Note" !in run.text() }
        run.click("Back")
        openInfo()
        run.until { run.labelled("Note")?.config?.getOrNull(SemanticsProperties.EditableText)?.text == "Chin up" }
    }
}
