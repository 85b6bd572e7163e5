package video.pose.app.ui.album

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

/** The recycle bin lists the album's hidden clips only, and Restore unhides the selected one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecycleBinScreenTest {
    @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun theBinListsHiddenClipsAndRestoresTheSelectedOne() {
        val restored = mutableListOf<ClipKey>()
        val source = object : AlbumClips by EmptyAlbumClips {
            override val clips = MutableStateFlow(listOf(clip("r1", "Morning run", true), clip("r2", "Noon run", true), clip("r3", "Kept run", false)))
            override fun unhide(clip: ClipKey) { restored += clip }
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { RecycleBinScreen(source, null) {} }
        val decor = activity.window.decorView
        node(decor, "Noon run")!!
        assertNull(node(decor, "Kept run", wait = false))
        node(decor, "Morning run")!!.click()
        node(decor, "Restore") { SemanticsProperties.Disabled !in it.config }!!.click()
        assertEquals(listOf(ClipKey("s1", "r1")), restored)
    }

    private fun clip(run: String, title: String, hidden: Boolean) = Clip(ClipKey("s1", run), title, 1L, false, hidden, emptyList())

    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!()

    /** The node whose text holds [text] (and passes [also]), waiting up to 10 s for it when [wait]. */
    private fun node(decor: View, text: String, wait: Boolean = true, also: (SemanticsNode) -> Boolean = { true }): SemanticsNode? {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            root(decor)?.measureAndLayoutForTest()
            root(decor)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true)
                ?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } && also(n) }
                ?.let { return it }
            if (!wait) return null
            check(System.currentTimeMillis() < end) { "no node with $text" }
            Thread.sleep(10)
        }
    }

    private fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
}
