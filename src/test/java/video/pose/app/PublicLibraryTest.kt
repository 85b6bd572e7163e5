package video.pose.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.view.children
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.library.DemoItemRow
import video.pose.app.ui.media.MediaNav

/** The Media tab's Public cell opens the public library, which lists the public videos; Back leaves it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PublicLibraryTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    @Test fun thePublicCellOpensThePublicLibrary() {
        val activity = run.launch()
        run.until { run.graph.existingMount() != null }
        run.call {
            run.graph.existingMount()!!.db.libraryDao().putItems(listOf(
                DemoItemRow("d1", "Warm-up demo", "u1", "Coach", null, 65_000_000, 1_000, "cam1", "s1", 1, 1_000, null)))
        }
        run.until { "Media" in run.text() }
        run.click("Media")
        step(activity) { "Public" in run.text() && "Warm-up demo" !in run.text() }
        run.click("Public")
        step(activity) { "Warm-up demo" in run.text() && "1:05" in run.text() }
        activity.onBackPressedDispatcher.onBackPressed()
        step(activity) { "Warm-up demo" !in run.text() && "Your recordings will appear here after you press REC." in run.text() }
    }

    // As HomeTabsTest does for the Media tab: a few main-looper tasks at a time.
    private fun step(activity: android.app.Activity, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            generateSequence(listOf<View>(activity.window.decorView)) { level ->
                level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
            }.flatten().filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
        }
    }
}
