package video.pose.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer

/** A join by code while the server can't be reached is kept, and made once the server is back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PendingJoinTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    /** Cam1's channel Court 1 and its invite code; answers cam1's token, the channel and the code. */
    private fun camChannel(): Triple<String, String, String> {
        val cam = run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray())
            .json()["token"]!!.jsonPrimitive.content
        val group = run.send("POST", "/media/v4/chat/groups", cam, """{"name":"Court 1","requestId":"g1"}""".encodeToByteArray())
            .json()["group"]!!.jsonPrimitive.content
        val code = run.send("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray())
            .json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        return Triple(cam, group, code)
    }

    private fun members(cam: String, group: String): List<String> =
        run.send("GET", "/media/v4/chat/group?group=$group", cam).json()["members"]!!.jsonArray.map { it.jsonObject["device"]!!.jsonPrimitive.content }

    @Test fun aJoinByCodeWhileTheServerIsDownIsContinuedFromTheJoinSheetOnceItIsBack() {
        val (cam, group, code) = camChannel()
        run.enrolled()
        // Frames come as the looper's clock is idled: the Chat tab and its sheets animate without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Chat" in run.text() || "Continue without an account" in run.text() }
        if ("Chat" !in run.text()) run.click("Continue without an account")
        run.until { "Chat" in run.text() }
        run.click("Chat")
        run.until { "Join a Channel" in run.text() }
        run.server.down()
        run.click("Join a Channel")
        run.until { "Enter Invite Code" in run.text() }
        run.click("Enter Invite Code")
        run.until { "Join a channel" in run.text() }
        run.type(code)
        run.until { "Will join the channel when online" in run.text() }

        run.server.up()
        run.click("Back")
        run.click("Chat")
        run.until { "Join a Channel" in run.text() }
        run.click("Join a Channel")
        run.until { "Continue joining" in run.text() }
        run.click("Continue joining")
        val me = run.graph.existingMount()!!.deviceId
        run.until(30_000) { me in members(cam, group) }
        // Begun on the Chat tab, the join ends on its conversation, without the failure's notice.
        run.until { "Court 1" in run.text() && "Message" in run.text() }
        check("Needs network" !in run.text())
        // Joined, the join is no longer kept.
        run.until { run.graph.chat.value!!.openTalk()._pendingJoin.value == null }
    }
}
