package video.pose.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** A run deleted from the Media tab goes to the recycle bin (Settings > Recycle bin), comes back on Restore, and leaves the album on Delete. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecycleBinTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aDeletedRunIsBinnedRestoredAndPurged() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        run.graph.appSettings.setGuestMode(true)
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.size == 1 }
        val clip = clips.clips.value.single()
        check(clip.title.isNotBlank())
        bin(clip.title)
        // The bin lists the run; chosen, Restore brings it back to the album.
        step { clips.clips.value.single().hidden }
        openBin()
        step { clip.title in run.text() }
        run.click(clip.title)
        tap("Restore")
        // Back in the album, it leaves the bin.
        step { !clips.clips.value.single().hidden && clip.title !in run.text() }
        // Deleted again, then deleted from the bin: it leaves the album.
        run.click("Back")
        step { "Recycle bin" in run.text() }
        run.click("Back")
        bin(clip.title)
        openBin()
        step { clip.title in run.text() }
        run.click(clip.title)
        tap("Delete")
        step { clips.clips.value.none { it.key == clip.key } }
    }

    /** Deletes the clip titled [title] from its row on the Media tab (a long press, then Delete for everyone): it leaves the list. */
    private fun bin(title: String) {
        step { "Media" in run.text() }
        run.click("Media")
        val row = { run.nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("$title · ") } } }
        step { row() != null }
        val hold = generateSequence(row()) { it.parent }.first { SemanticsActions.OnLongClick in it.config }
        checkNotNull(hold.config[SemanticsActions.OnLongClick].action).invoke()
        step { "Delete for everyone" in run.text() }
        run.click("Delete for everyone")
        step { row() == null }
    }

    /** Devices, its Settings icon, then Recycle bin. */
    private fun openBin() {
        step { "Devices" in run.text() }
        run.click("Devices")
        step { run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "Settings" in it } } }
        run.click("Settings")
        step { "Recycle bin" in run.text() }
        run.click("Recycle bin")
    }

    /** Taps [label] once its button is enabled. */
    private fun tap(label: String) {
        step {
            run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }?.let { SemanticsProperties.Disabled !in it.config } == true }
        }
        run.click(label)
    }

    /** As [AppRun.until], a task at a time: Settings animates without end, so idling the looper's clock never settles. */
    private fun step(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            run.roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
    }
}
