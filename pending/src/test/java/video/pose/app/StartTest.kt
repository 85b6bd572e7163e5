package video.pose.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.stubs.server.PoseBackend

/** The app started as a user starts it: Robolectric creates PoseApp, then MainActivity composes its first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    private val server = PoseBackend.start(0)

    init {
        // Before PoseApp exists: the app is pointed at the replacement server, and diagnostics are
        // off through the user's own switch (the preference SentryReporter reads).
        System.setProperty("pose.origin", server.url)
        val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("video.pose.app-dataDir").resolve("shared_prefs")
        Files.createDirectories(prefs)
        Files.writeString(prefs.resolve("diagnostics.xml"), """<map><boolean name="enabled" value="false" /></map>""")
    }

    @After fun stop() {
        System.clearProperty("pose.origin")
        server.stop()
    }

    @Test fun signedOutStartShowsTheLoginGate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val text = visibleText(activity.window.decorView)
        assertTrue(text.toString(), "Sign in" in text && "Continue without an account" in text)
    }

    /** The texts of every composition under [view], as the screen shows them. */
    private fun visibleText(view: View): List<String> = when (view) {
        is RootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
