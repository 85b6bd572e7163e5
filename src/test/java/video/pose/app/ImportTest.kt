package video.pose.app

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
import video.pose.app.ui.album.importVideos

/** Importing a video from the phone through the import engine AppGraph builds over the mount. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ImportTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aPickedVideoShowsInTheAlbumAsAnImportingRun() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        val video = File(run.app.cacheDir, "jump.mp4").apply { writeBytes(ByteArray(64)) }
        // As the album's import picker hands its pick on.
        importVideos(CoroutineScope(Dispatchers.Unconfined), run.app, run.graph.imports(), run.graph.importIntake, listOf(Uri.fromFile(video)), null)
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.importing != null } }
        val clip = clips.clips.value.single { it.importing != null }
        assertEquals(ImportStage.PREPARING, clip.importing!!.stage)
        assertEquals(ImportJobStatus.ACTIVE, clip.importing!!.status)
        assertTrue(clip.fileImport == true)
    }
}
