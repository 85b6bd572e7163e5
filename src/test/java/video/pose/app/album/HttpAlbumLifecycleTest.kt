/*
 * Runs PoseBackend on a free port and talks to it in two ways: raw through call, and through
 * HttpAlbumLifecycle. The test registers a device to get a bearer token and sends a BEGIN_INTERVAL
 * command for session s1 and run r1. Then it puts that run into TRASH, reads the bin, and puts the
 * run back to ACTIVE.
 */
package video.pose.app.album

import android.app.Application
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.stubs.server.PoseBackend

/** Deleting a run puts it in the recycle bin on the server, and restoring takes it out again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpAlbumLifecycleTest {
    /**
     * Port 0 lets the system choose a free port, and server.url carries the port that was chosen.
     */
    private val server = PoseBackend.start(port = 0)

    /**
     * Sends an optional bearer token and JSON body and parses the reply as a JSON object.
     * HttpURLConnection's inputStream throws for error statuses, so a rejected call fails the test
     * instead of being parsed.
     */
    private fun call(method: String, path: String, token: String?, body: String?): JsonObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // doOutput must be set before outputStream is used to send the body.
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    @After fun stop() = server.stop()

    @Test fun aDeletedRunShowsInTheRecycleBinAndLeavesItOnRestore() = runBlocking {
        // Registering the device needs no token. The token it returns authorises every later call.
        val token = call("POST", "/media/v4/devices", null, """{"owner":"rider","publicKeySpki":"spki-rider"}""")["token"]!!.jsonPrimitive.content
        val command = """{"issuerDeviceId":"rider","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        // canonicalCommand is the command string JSON-encoded a second time, so it is embedded as
        // a string, not as a nested object.
        call("PUT", "/control/v4/commands", token, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""")
        // The token is passed as a lambda, so HttpAlbumLifecycle asks for it when it makes a call.
        val lifecycle = HttpAlbumLifecycle("${server.url}/media/v4") { token }
        val deleted = AlbumLifecycleRow("rider", "s1", "r1", "TRASH", null, null, true, 0L)

        assertEquals("TRASH", lifecycle.put(deleted)!!.state)
        // single() requires exactly one run in the bin.
        val binned = lifecycle.bin("rider", null).single()
        assertEquals(ClipKey("s1", "r1"), recycledClip(binned, mapOf("cam1" to "Front"))!!.key)

        // Putting the same row back as ACTIVE takes the run out of the bin, which is then empty.
        assertEquals("ACTIVE", lifecycle.put(deleted.copy(state = "ACTIVE"))!!.state)
        assertTrue(lifecycle.bin("rider", null).isEmpty())
    }
}
