package video.pose.app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.DirectoryOpenShadow
import video.pose.app.MainActivity
import video.pose.app.PoseApp
import video.pose.stubs.server.PoseBackend

/** Home's tabs, as the started app joins them: tapping a tab shows that tab's own screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeTabsTest {
    private val server = PoseBackend.start(0)

    init {
        System.setProperty("pose.origin", server.url)
        val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("video.pose.app-dataDir").resolve("shared_prefs")
        Files.createDirectories(prefs)
        Files.writeString(prefs.resolve("diagnostics.xml"), """<map><boolean name="enabled" value="false" /></map>""")
    }

    @After fun stop() {
        System.clearProperty("pose.origin")
        server.stop()
    }

    @Test fun theSummaryTabShowsTheSummariesOfAGroup() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        awaitNode(root, "Summary") { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        // No group is chosen at a first start, so the tab asks for one.
        awaitNode(root, "Pick a group to see its summaries")
    }

    /** Runs the main looper until a node whose text holds [text] (and passes [also]) shows, for at most 10 s. */
    private fun awaitNode(decor: View, text: String, also: (SemanticsNode) -> Boolean = { true }): SemanticsNode {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            root(decor)?.measureAndLayoutForTest()
            root(decor)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true)
                ?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } && also(n) }
                ?.let { return it }
            check(System.currentTimeMillis() < end) { "no node with $text" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
}
