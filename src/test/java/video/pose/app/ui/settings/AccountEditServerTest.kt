/*
 * Runs log-out end to end against an in-process PoseBackend. A device token is registered over raw
 * HTTP, and an AccountSession signs in with the emailed code that the server exposes. PhoneReset
 * is then run twice with a switchable list of recording cameras. The first run has to stop at
 * Recording and leave the session logged in. Once the list is empty, the second run has to return
 * Done and log the session out.
 */
package video.pose.app.ui.settings

import android.app.Application
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.account.AccountSession
import video.pose.app.account.HttpAccountClient
import video.pose.app.account.PhoneReset
import video.pose.app.account.loggedIn
import video.pose.stubs.server.PoseBackend

/** Log-out from the account page, through AccountSession and PhoneReset against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountEditServerTest {
    /**
     * Port 0 is passed, and every request below uses server.url rather than a fixed address.
     */
    private val server = PoseBackend.start(port = 0)

    @After fun stop() = server.stop()

    /**
     * Property initialisers run in order, so the server already exists when this POST registers a
     * device. The token field of the JSON reply becomes the credential for the client.
     */
    private val token = (URL(server.url + "/media/v4/devices").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write("""{"owner":"edit-test","publicKeySpki":"k"}""".encodeToByteArray()) }
        Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject.getValue("token").jsonPrimitive.content
    }

    /**
     * The credential lambda hands back the registered device token on each request, and
     * allowLoopback lets the client talk to the local server.
     */
    private val account = AccountSession(
        RuntimeEnvironment.getApplication(),
        HttpAccountClient(server.url + "/media/v4", credential = { token }, allowLoopback = true),
    )

    @Test fun logOutWaitsForRecordingCamerasThenSignsThePhoneOut() = runBlocking {
        account.requestCode("di@example.com", "en")
        // lastCode reads back the code the server issued for this address, so verify gets the real
        // code without any mail.
        account.verify("di@example.com", server.lastCode("di@example.com")!!)
        // This var is captured by the facts lambda, so reassigning it changes what the next reset
        // run sees.
        var recording = listOf("cam-1")
        // Both fence steps do nothing here, so only the facts and the session decide the outcome.
        val fence = object : PhoneReset.Fence {
            override suspend fun raise() = Unit
            override suspend fun lower() = Unit
        }
        val reset = PhoneReset(account, { PhoneReset.Facts(recording = recording) }, fence, {}, {}, {})

        // With cam-1 still recording, run(false) stops at Recording before signing anything out.
        assertEquals(PhoneReset.Outcome.Recording, reset.run(false))
        assertTrue(account.state.value.loggedIn)
        // Emptying the list is the only change between the two runs.
        recording = emptyList()
        assertEquals(PhoneReset.Outcome.Done, reset.run(false))
        assertFalse(account.state.value.loggedIn)
    }
}
