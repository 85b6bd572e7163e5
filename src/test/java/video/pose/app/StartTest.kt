package video.pose.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.stubs.server.PoseBackend

/**
 * The start: Robolectric creates PoseApp and launches MainActivity, with the app pointed at the
 * replacement server; the settled screen's text is printed and its picture saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    private val server = PoseBackend.start(0)

    init {
        // Before PoseApp exists: the origin setting points the app at the server, and diagnostics
        // are off through the user's own switch (the preference SentryReporter reads).
        System.setProperty("pose.origin", server.url)
        val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("video.pose.app-dataDir").resolve("shared_prefs")
        Files.createDirectories(prefs)
        Files.writeString(prefs.resolve("diagnostics.xml"), """<map><boolean name="enabled" value="false" /></map>""")
    }

    @After fun stop() {
        System.clearProperty("pose.origin")
        server.stop()
    }

    @Test fun firstStartOpensHome() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        val text = visibleText(root)
        println(text.joinToString("\n"))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Before the account is known, the app opens on Home with its tabs.
        assertTrue(text.toString(), listOf("Devices", "Record", "Media", "Chat", "Summary").all { it in text })
        // The album mount's database opened as AppGraph creates it, and answers a query.
        val mount = (RuntimeEnvironment.getApplication() as PoseApp).graph.existingMount()
        assertTrue(mount != null && runBlocking { mount.db.trustedPeerDao().transportPeers() }.isEmpty())
    }

    /** The texts of every composition under [view], as the screen shows them. */
    private fun visibleText(view: View): List<String> = when (view) {
        is RootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
