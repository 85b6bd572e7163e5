/*
 * Launches the app with a share intent carrying one video URI and waits for that video to appear
 * in the album as an importing clip. It then checks that exactly one clip is importing, in stage
 * PREPARING with status ACTIVE and marked as a file import. It also checks that the intake's
 * pending list is empty.
 */
package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.RobolectricTestRunner
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.imports.ImportStage

/** Importing a video from the phone through the import engine AppGraph builds over the mount. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ImportTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aVideoSharedToTheAppShowsInTheAlbumAsAnImportingRun() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        val clips = run.graph.albumParts!!.clips
        // Waits until some clip is importing; the single() below then fails if more than one is.
        run.until { clips.clips.value.any { it.importing != null } }
        val clip = clips.clips.value.single { it.importing != null }
        assertEquals(ImportStage.PREPARING, clip.importing!!.stage)
        assertEquals(ImportJobStatus.ACTIVE, clip.importing!!.status)
        assertTrue(clip.fileImport == true)
        // An empty list shows the shared URI is no longer held in the intake.
        assertTrue(run.graph.importIntake.pending.value.isEmpty())
    }
}
