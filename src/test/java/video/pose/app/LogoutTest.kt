package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.account.AccountState
import video.pose.app.account.PhoneReset

/** Logging this phone out of the account it signed in to, through AppGraph's PhoneReset. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class LogoutTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun anIdlePhoneLogsOutOfItsAccount() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.type("ann@example.com")
        run.click("Send code")
        run.until { "Change email" in run.text() }
        run.type(run.server.lastCode("ann@example.com")!!)
        run.click("Sign in")
        run.until { (run.graph.account.state.value as? AccountState.Bound)?.email == "ann@example.com" }
        assertEquals(PhoneReset.Facts(), run.call { run.graph.logoutFacts() })
        assertEquals(PhoneReset.Outcome.Done, run.call { run.graph.logoutPhone() })
        assertNotEquals("ann@example.com", (run.graph.account.state.value as? AccountState.Bound)?.email)
    }
}
