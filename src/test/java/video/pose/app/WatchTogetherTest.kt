package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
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
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.WatchRole
import video.pose.app.chat.join
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** Watch together as AppGraph creates the room, in the channel open in talk, with another member driven by server calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class WatchTogetherTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun other(method: String, path: String, body: String?, token: String?): String {
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    @Test fun aRoomStartedHereIsLedByThisPhoneUntilAnotherMemberTakesItOver() {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content

        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }

        run.until { run.graph.albumParts != null }
        val room = run.graph.albumParts!!.watch
        assertTrue(run.call { room.start() })
        run.until { room.view.value.presenting }
        val session = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        assertEquals(run.graph.existingMount()!!.deviceId, session["leader"]!!.jsonPrimitive.content)

        val id = session["id"]!!.jsonPrimitive.content
        other("POST", "/recordings/watch/$id/claim", """{"v":"watch-v3","expectedPresenterEpoch":${session["presenterEpoch"]!!.jsonPrimitive.content}}""", token)
        run.until { room.view.value.let { it.role == WatchRole.FOLLOWER && it.leader == bob } }
    }
}
