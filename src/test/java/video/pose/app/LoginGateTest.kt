package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.account.AccountState

/** A signed-out start shows the login gate; signing in there, or going on without an account, opens Home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoginGateTest {
    private val run = AppRun()
    private val tabs = listOf("Devices", "Record", "Media", "Chat", "Summary")

    @After fun stop() = run.stop()

    @Test fun aSignedOutStartShowsTheGateWhereAMailedCodeSignsIn() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.type("ann@example.com")
        run.click("Send code")
        run.until { "Change email" in run.text() }
        run.type(run.server.lastCode("ann@example.com")!!)
        run.click("Sign in")
        run.until { run.text().containsAll(tabs) }
        assertEquals("ann@example.com", (run.graph.account.state.value as AccountState.Bound).email)
    }

    @Test fun goingOnWithoutAnAccountOpensHomeAtThisAndTheNextStart() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.click("Continue without an account")
        run.until { run.text().containsAll(tabs) }
        run.launch()
        run.until { run.text().containsAll(tabs) }
        assertTrue("Continue without an account" !in run.text())
    }
}
