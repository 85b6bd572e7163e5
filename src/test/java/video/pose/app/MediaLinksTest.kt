package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.ui.media.MediaNav

/** The Media tab's doors from outside and above: an app link opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaLinksTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    @Test fun anAppLinkToMediaOpensTheMediaTab() {
        // The app started by a link to /media (the manifest's filter): it lands on the Media tab (its Public cell over the album), not on Record.
        run.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/media")))
        run.turning { "Public" in run.text() && "Album" in run.text() }
    }
}
