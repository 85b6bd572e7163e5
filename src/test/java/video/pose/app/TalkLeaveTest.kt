/*
 * A Robolectric test drives the app through AppRun and checks it against the test server. It joins
 * another member's channel by invite code, makes its own channel public, switches channels twice
 * and then leaves. Each run.until waits for the screen or the server to show the last action's
 * effect before the next click, so the steps must stay in this order. The helpers read Compose
 * semantics nodes or wrap run.send calls to the /media/v4 API, parsing replies with
 * kotlinx.serialization.
 */
package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Talk's channel actions while the open channel's feed long-polls: each channel switch gives up the poll of the channel
 * left, and the actions share its lane (four threads, no queue) with the polls given up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkLeaveTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aJoinAPublicSwitchAndALeaveAreAnsweredWhileTheFeedPolls() {
        val (token, home) = run.ownChannel("Home")
        // The second member registers with no token and gets the bearer token that creates Court 1
        // and its invite.
        val bob = post("/devices", """{"owner":"bob1","publicKeySpki":"spki-bob1"}""", null)["token"]!!.jsonPrimitive.content
        val court = post("/chat/groups", """{"name":"Court 1","requestId":"g1"}""", bob)["group"]!!.jsonPrimitive.content
        val code = post("/chat/invite", """{"group":"$court"}""", bob)["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content

        sheet("Home")
        run.click("Join a Channel")
        run.until { "Enter Invite Code" in run.text() }
        run.click("Enter Invite Code")
        run.until { "Join a channel" in run.text() }
        run.type(code)
        // Joined, the join ends on Court 1's conversation.
        run.until { described("Court 1 Switch channel") && "Message" in run.text() }

        sheet("Court 1")
        run.click("More for Home")
        // Public can show before it can be tapped, so this waits until its clickable ancestor no
        // longer carries Disabled.
        run.until { publicEnabled() }
        run.click("Public")
        // Polls the server rather than the screen: the switch counts only once Home reads as
        // public there.
        run.until { json(run.send("GET", "/media/v4/chat/groups/visibility?group=$home", token))["visibility"]!!.jsonPrimitive.content == "public" }

        // To Home and back, each channel read (its feed polled) before the next switch, then out of Court 1.
        val sync = run.graph.chat.value!!.sync
        // First pass opens the sheet from Court 1's bar and picks Home, second from Home's bar and
        // picks Court 1; each waits for sync's group state to name that channel.
        for ((name, id) in listOf("Home" to home, "Court 1" to court)) {
            sheet(if (id == home) "Court 1" else "Home")
            run.click(name)
            run.until { described("$name Switch channel") && sync.groupState.value?.group == id }
        }
        sheet("Court 1")
        run.click("More for Court 1")
        run.until { "Leave Channel" in run.text() }
        run.click("Leave Channel")
        run.until { "Leave" in run.text() }
        // clickLast takes the last of the nodes reading Leave.
        run.clickLast("Leave")
        val me = run.graph.existingMount()!!.deviceId
        // Stops on either outcome, the failure notice or this device gone from the members; the
        // assert then rejects the notice.
        run.until { "Leaving needs network" in run.text() || me !in members(bob, court) }
        assertFalse("Leaving needs network" in run.text())
    }

    /** Opens the channels sheet from the bar of channel [open]. */
    private fun sheet(open: String) {
        run.until { described("$open Switch channel") }
        run.click("$open Switch channel")
        run.until { "Join a Channel" in run.text() }
    }

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    private fun post(path: String, body: String, token: String?): JsonObject = json(run.send("POST", "/media/v4$path", token, body.encodeToByteArray()))

    /**
     * Device ids of the group's members, read with the given token.
     */
    private fun members(token: String, group: String) =
        json(run.send("GET", "/media/v4/chat/group?group=$group", token))["members"]!!.jsonArray.map { it.jsonObject["device"]!!.jsonPrimitive.content }

    /**
     * Finds text exactly Public, then its nearest ancestor with OnClick (first throws if none) and
     * checks that ancestor is enabled.
     */
    private fun publicEnabled(): Boolean = run.nodes().any { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Public" } &&
            generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config.let { SemanticsProperties.Disabled !in it }
    }

    /**
     * Matches a whole content description, not a substring.
     */
    private fun described(label: String) = run.nodes().any { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
}
