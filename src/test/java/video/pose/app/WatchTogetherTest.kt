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
import org.robolectric.shadows.ShadowChoreographer
import kotlinx.serialization.json.JsonNull
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRole
import video.pose.app.chat.ChatEnvelope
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
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    /** Bob's channel Court 1, joined and open in talk; answers the channel and Bob's token. */
    private fun inBobsChannel(): Pair<String, String> {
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
        return group to token
    }

    @Test fun aRoomStartedHereIsLedByThisPhoneUntilAnotherMemberTakesItOver() {
        val bob = "dev_" + "b2".repeat(16)
        val (group, token) = inBobsChannel()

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

    /** The player on a take of this phone's album starts watching together with the take as the room's scene, and Stop presenting ends the room. */
    @Test fun thePlayerStartsAndStopsWatchingTogetherOnItsTake() {
        val (group, token) = inBobsChannel()
        // Run r1 of the paired cam1, copied to this phone.
        run.cameraRun(copied = true)
        val mount = run.graph.existingMount()!!
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.key == ClipKey("s1", "r1") } }

        // Frames come as the looper's clock is idled, not at once: the sign-in gate animates without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
        run.graph.chat.value!!.openTalk().actions.openRun(ChatEnvelope.Run("s1", "r1", "cam1"))
        run.until { "Watch together" in run.text() }
        run.click("Watch together")
        run.until { "Watching together" in run.text() && "Stop presenting" in run.text() }
        // The room Bob sees is led by this phone and shows the take at cam1's stream.
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"].let { it is JsonObject && "\"r1\"" in it.toString() } }
        val session = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        assertEquals(mount.deviceId, session["leader"]!!.jsonPrimitive.content)
        assertTrue("st1" in session.toString())

        run.click("Stop presenting")
        run.until { "Watch together" in run.text() }
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"] is JsonNull }
    }
}
