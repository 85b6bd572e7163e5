package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.service.ImportService

/** The album's own clips on the Media tab: imports with their state, and kept takes that open in the player. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AlbumClipsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aSharedVideoShowsWithItsImportStateAndAKeptTakeOpensFromTheList() {
        // A take of cam1's run kept on this phone, then a video shared into the app.
        run.riderRun(copied = true)
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.startsWith("Imported video · ") } && "0% · Processing" in run.text() }
        // The import service the share asked for runs the conversion, which finds nothing it can read.
        val asked = generateSequence { shadowOf(run.app).nextStartedService }.first { it.component?.className == ImportService::class.java.name }
        Robolectric.buildService(ImportService::class.java, asked).create().startCommand(0, 1)
        run.until { "Choose again" in run.text() && run.text().any { it.startsWith("Run · ") } }
        // The kept take opens in the player, ready to play.
        run.click(run.text().first { it.startsWith("Run · ") })
        run.until { "Play" in run.text() && "Add mark" in run.text() }
    }
}
