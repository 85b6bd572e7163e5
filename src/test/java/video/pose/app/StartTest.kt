package video.pose.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The start: Robolectric creates PoseApp and launches MainActivity, with the app pointed at the
 * replacement server; the settled screen's text is printed and its picture saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun firstStartOpensHome() {
        val root = run.launch().window.decorView
        // Before the account is known, the app opens on Home with its tabs.
        run.until { run.text().containsAll(listOf("Devices", "Record", "Media", "Chat", "Summary")) }
        println(run.text().joinToString("\n"))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The album mount's database opened as AppGraph creates it, and answers a query.
        run.until { run.graph.existingMount() != null }
        assertTrue(run.call { run.graph.existingMount()!!.db.trustedPeerDao().transportPeers() }.isEmpty())
    }
}
