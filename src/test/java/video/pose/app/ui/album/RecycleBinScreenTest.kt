package video.pose.app.ui.album

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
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
import video.pose.app.AppRun
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

/** The recycle bin lists the album's hidden clips only, and Restore unhides the selected one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecycleBinScreenTest {
    init { AppRun.freshComposeFrames() }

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
}
