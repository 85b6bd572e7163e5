package video.pose.app.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.account.AccountState
import video.pose.app.camera.AppSettings

/** What the user chose on the login screen and in settings holds at the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartChoicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun reset() {
        AppLanguage.choice = null
        AppThemeState.choice = AppTheme.DEFAULT
    }

    @Test fun continuingAsGuestKeepsLoginAwayAcrossRestarts() {
        assertTrue(loginGate(AccountState.Unbound, AppSettings(app).guestMode.value))
        AppSettings(app).setGuestMode(true)
        assertFalse(loginGate(AccountState.Unbound, AppSettings(app).guestMode.value))
    }

    @Test fun choosingChineseInSettingsTurnsTheAppChineseAndStays() {
        // The language page's callback, as the settings host wires it.
        ScreensSetLanguage4(AppSettings(app))("zh-Hans")
        assertEquals("设备", t("Devices", "设备"))
        AppLanguage.choice = null
        AppSettings(app)
        assertEquals("设备", t("Devices", "设备"))
    }

    @Test fun aDarkThemeChosenInSettingsDrawsDarkAndAutoFollowsTheNightMode() {
        AppSettings(app).setAppTheme(AppTheme.DARK)
        assertTrue(resolvesDark(AppThemeState.choice, app.resources))
        assertEquals(AppTheme.DARK, AppSettings(app).appTheme.value)

        AppSettings(app).setAppTheme(AppTheme.AUTO)
        assertFalse(resolvesDark(AppThemeState.choice, app.resources))
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(resolvesDark(AppThemeState.choice, app.resources))
    }
}
