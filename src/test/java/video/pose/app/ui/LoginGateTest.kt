package video.pose.app.ui

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.account.AccountState
import video.pose.app.camera.AppSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginGateTest {
    @Test fun continuingAsGuestKeepsLoginAwayAcrossRestarts() {
        val app = RuntimeEnvironment.getApplication()
        // Nothing is shown before the account state is known.
        assertFalse(loginGate(AccountState.Unknown, AppSettings(app).guestMode.value))
        assertTrue(loginGate(AccountState.Unbound, AppSettings(app).guestMode.value))
        AppSettings(app).setGuestMode(true)
        assertFalse(loginGate(AccountState.Unbound, AppSettings(app).guestMode.value))
    }
}
