package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The album AppGraph builds: a deleted run goes to the recycle bin, comes back on restore, and leaves the album when purged. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecycleBinTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aDeletedRunIsBinnedRestoredAndPurged() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.size == 1 }
        val key = clips.clips.value.single().key
        clips.hide(key)
        run.until { clips.clips.value.single().hidden }
        clips.unhide(key)
        run.until { !clips.clips.value.single().hidden }
        clips.deletePermanently(listOf(key))
        run.until { clips.clips.value.none { it.key == key } }
    }
}
