package video.pose.app.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp

/** Home's tabs, as the started app joins them: tapping a tab shows that tab's own screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeTabsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theSummaryTabShowsTheSummariesOfAGroup() {
        run.launch()
        run.until { "Summary" in run.text() }
        run.click("Summary")
        // No group is chosen at a first start, so the tab asks for one.
        run.until { "Pick a group to see its summaries" in run.text() }
    }

    @Test fun signingInFromTheDevicesTabOpensTheLoginScreen() {
        run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Sign in" in run.text() }
        run.click("Sign in")
        run.until { "Continue without an account" in run.text() }
    }

    @Test fun theChannelBarOpensTheChannelsSheet() {
        val activity = run.launch()
        run.until { "Summary" in run.text() }
        run.click("Summary")
        run.until { "Pick a group to see its summaries" in run.text() }
        // The channel bar is one tap target, announced by its description.
        val views = generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
        }.flatten()
        val bar = views.filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "Switch channel" in it } }
        checkNotNull(bar.config[SemanticsActions.OnClick].action).invoke()
        // Signed out, the sheet offers joining a channel and signing in to create one.
        run.until { "Join a Channel" in run.text() && "Log in to create a channel" in run.text() }
    }
}
