/*
 * Checks the login sheet's model against a local PoseBackend over real HTTP. The properties are
 * set up in order: the server starts on a free port, a device registered by POST gives the token,
 * and AccountSession's client sends that token with loopback allowed. The model gets its ports the
 * way LoginScreen hands them over, including the remembered-login store. A password account is
 * created on one model, then a second model's sign-in is refused with a wrong password and gives
 * the same account id with the right one.
 */
package video.pose.app.ui.account

import android.app.Application
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.account.AccountSession
import video.pose.app.account.HttpAccountClient
import video.pose.stubs.server.PoseBackend

/** A password account made through the login sheet's model refuses a wrong password, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginServerTest {
    /**
     * Port 0 lets the system pick a free port; server.url carries the one it chose.
     */
    private val server = PoseBackend.start(port = 0)

    @After fun stop() = server.stop()

    /**
     * Runs at construction after server is started, which is why it is declared below it; getValue
     * throws if the reply has no "token".
     */
    private val token = URL(server.url + "/media/v4/devices").openConnection().let { it as HttpURLConnection }.run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write("""{"owner":"login-test","publicKeySpki":"k"}""".encodeToByteArray()) }
        Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject.getValue("token").jsonPrimitive.content
    }

    /**
     * credential is a lambda, so each request reads the token registered above.
     */
    private val account = AccountSession(
        RuntimeEnvironment.getApplication(),
        HttpAccountClient(server.url + "/media/v4", credential = { token }, allowLoopback = true),
    )

    // The ports as LoginScreen hands them to the model.
    private fun model() = AccountSheetModel(
        CoroutineScope(Dispatchers.Unconfined),
        AccountSheetModel.Ports(
            requestCode = account::requestCode,
            verify = account::verify,
            signIn = account::signIn,
            requestRecoveryCode = account::requestRecoveryCode,
            recover = account::recover,
            lastLogin = { account.store.lastLogin },
            rememberLogin = { method, identifier -> account.store.rememberLogin(method, identifier) },
        ),
    )

    /**
     * Replies come over real HTTP, so the step is polled every 20 ms while Busy, for up to 10 s;
     * after that the step is returned as it is, and a wrong cast fails the test instead of
     * hanging.
     */
    private fun AccountSheetModel.settled(): AccountSheetModel.Step {
        val end = System.currentTimeMillis() + 10_000
        while (step.value is AccountSheetModel.Step.Busy && System.currentTimeMillis() < end) Thread.sleep(20)
        return step.value
    }

    @Test fun aCreatedAccountSignsInWithItsPasswordOnly() {
        val m = model()
        m.usePassword()
        m.identifierChanged("ann_skis")
        m.register()
        m.passwordChanged("powder-day-1")
        // register switched the card to account creation, so this creates "ann_skis" with the
        // typed password.
        m.createAccount()
        val created = m.settled() as AccountSheetModel.Step.Done

        // A fresh model over the same AccountSession, so the sign-in below starts from the
        // session's store, not from the first model's state.
        val again = model()
        again.usePassword()
        again.identifierChanged("ann_skis")
        again.passwordChanged("wrong-password")
        again.signIn()
        // A wrong password leaves the password card showing an error.
        assertTrue((again.settled() as AccountSheetModel.Step.Password).error != null)
        again.passwordChanged("powder-day-1")
        again.signIn()
        // The right password must sign in to the same account the first model created.
        assertEquals(created.bound.accountId, (again.settled() as AccountSheetModel.Step.Done).bound.accountId)
    }
}
