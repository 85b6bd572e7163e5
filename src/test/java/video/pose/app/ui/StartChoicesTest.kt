/*
 * Checks, with a plain Application and no app graph, that the AUTO theme resolves light under the
 * default configuration and dark once the night qualifier is added.
 */
package video.pose.app.ui

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings

/** The Auto theme chosen in settings draws dark only under the night mode (Dark itself: SettingsPagesTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartChoicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun reset() {
        AppThemeState.choice = AppTheme.DEFAULT
    }

    @Test fun autoFollowsTheNightMode() {
        // Setting AUTO through AppSettings is what changes the AppThemeState.choice read below.
        AppSettings(app).setAppTheme(AppTheme.AUTO)
        assertFalse(resolvesDark(AppThemeState.choice, app.resources))
        // "+night" adds night mode to the current qualifiers, so app.resources now reports a night
        // configuration.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(resolvesDark(AppThemeState.choice, app.resources))
    }
}
