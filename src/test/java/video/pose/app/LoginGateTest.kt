package video.pose.app

import android.content.Context
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.ICancellationSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowServiceManager
import android.provider.Settings
import video.pose.app.account.AccountState
import video.pose.app.account.DeviceHint
import video.pose.app.account.GoogleSignInAvailability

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

    @Test fun googleSignInWhereThePhoneHasNoProviderSaysSoAndHidesTheButton() {
        // Robolectric has no Play services: the probe is pinned so the button shows, as on a phone with them.
        GoogleSignInAvailability.reset(services = true)
        System.setProperty("pose.google.client", "")
        try {
            run.signedOut()
            run.until { "Sign in with Google" in run.text() }
            run.click("Sign in with Google")
            // The replacement server names no Google client, so Credential Manager isn't asked.
            run.until { "Google sign-in is not available on this phone." in run.text() }
            assertTrue("Sign in with Google" !in run.text())
        } finally {
            System.clearProperty("pose.google.client")
            GoogleSignInAvailability.reset()
        }
    }

    @Test fun googleSignInAsksCredentialManagerWhichFindsNoAccountOnThePhone() {
        GoogleSignInAvailability.reset(services = true)
        // Robolectric's credential service never calls back; this one answers as the platform's does when no
        // credential provider is enabled.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, object : ICredentialManager.Default() {
            override fun executeGetCredential(request: GetCredentialRequest, callback: IGetCredentialCallback, pkg: String): ICancellationSignal? {
                callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available on this device.")
                return null
            }
        })
        try {
            run.signedOut()
            // The login screen reads the server's Google client as it opens; the button asks with the one read.
            run.until { "Sign in with Google" in run.text() && run.graph.account.googleClientId.value != null }
            run.click("Sign in with Google")
            // The replacement server names a Google client; Credential Manager finds no credential for it.
            run.until { "No Google account on this phone." in run.text() }
            assertTrue("Sign in with Google" in run.text())
        } finally {
            // Back to Robolectric's own service, which answers nothing.
            ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, ICredentialManager.Default())
            GoogleSignInAvailability.reset()
        }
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

    /** With a run active on this phone, Login opened from the Chat tab (New Channel, signed out) gives way to Home > Record. */
    @Test fun loginOpenedWhileARunIsActiveGivesWayToRecord() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.click("Continue without an account")
        run.until { run.text().containsAll(tabs) && run.graph.rider.value != null }
        val rider = run.graph.rider.value!!
        run.call { rider.choose(run.graph.existingMount()!!.deviceId).join() }
        run.until { rider.view.value.canBegin }
        run.call { rider.begin().join() }
        run.until(30_000) { rider.view.value.runActive }
        run.click("Chat")
        run.until { "New Channel" in run.text() }
        run.click("New Channel")
        // The gate yields at once: Home shows again on its Record tab, the Chat tab's channels gone.
        run.until { run.text().containsAll(tabs) && "New Channel" !in run.text() && "Continue without an account" !in run.text() }
    }

    @Test fun anAccountCreatedOnTheGateWithAUsernameAndPasswordOpensHome() {
        run.signedOut()
        run.until { "Use password" in run.text() }
        run.click("Use password")
        run.until { "Forgot password?" in run.text() }
        run.click("Create account")
        run.until { "Password (8 or more characters)" in run.text() }
        run.type("ann_skis", 0)
        run.type("powder-day-1", 1)
        run.click("Create account")
        run.until { run.text().containsAll(tabs) }
        assertEquals("ann_skis", (run.graph.account.state.value as AccountState.Bound).username)
    }

    @Test fun aForgottenPasswordIsSetAgainWithAMailedCodeOnTheGate() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.type("mo@example.com")
        run.click("Send code")
        run.until { "Change email" in run.text() }
        run.type(run.server.lastCode("mo@example.com")!!)
        run.click("Sign in")
        run.until { run.text().containsAll(tabs) }
        val account = (run.graph.account.state.value as AccountState.Bound).accountId
        run.call { run.graph.account.signOut() }
        run.launch()
        run.until { "Use password" in run.text() }
        run.click("Use password")
        run.until { "Forgot password?" in run.text() }
        run.type("mo@example.com", 0)
        run.click("Forgot password?")
        run.until { "Back" in run.text() }
        run.click("Send code")
        run.until { "New password" in run.text() }
        run.type(run.server.lastCode("mo@example.com")!!, 0)
        run.type("fresh-snow-2", 1)
        run.click("Set password")
        run.until { run.text().containsAll(tabs) }
        val bound = run.graph.account.state.value as AccountState.Bound
        assertEquals(account, bound.accountId)
        assertTrue(bound.hasPassword)
    }

    @Test fun theDeviceHintReachesTheServerAfterSignIn() {
        // The phone's ANDROID_ID, which its hint is made from (Robolectric gives none).
        Settings.Secure.putString(run.app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f")
        run.signedIn()
        val device = run.graph.existingMount()!!.deviceId
        run.until { run.server.accounts.device(device)?.hint != null }
        assertEquals(DeviceHint.hash(run.app.packageName, "5e1f0a2b3c4d5e6f"), run.server.accounts.device(device)!!.hint)
    }
}
