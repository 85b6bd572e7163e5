package video.pose.app

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.ComparisonRef
import video.pose.app.album.SavedComparisonResult

/** A comparison saved on this phone reaches the account through AppGraph's shared-comparison worker. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class SavedComparisonsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aSavedComparisonIsPushedToTheAccount() {
        run.signedIn()
        // The media pass (as OriginalsWorker runs it) reads the signed-in principal the saves are made under.
        run.call { run.graph.periodicOpportunity(run.graph.existingMount()!!) }
        val runs = listOf(ComparisonRef.Run("r", "s1", "run1", "c1"), ComparisonRef.Run("r", "s1", "run2", "c1"))
        val saved = run.call {
            run.graph.savedComparisons()!!.save(null, "Two runs", ComparisonDescriptor(runs, listOf(0, 0), 0, listOf("A", "B")), 0)
        }
        assertTrue(saved.toString(), saved is SavedComparisonResult.Saved && saved.comparison.pending)
        run.until { run.call { run.graph.savedComparisons()!!.load() }.singleOrNull()?.pending == false }
    }
}
