package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.account.AccountState
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.HttpChat
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** The Chat tab's conversation, as a user signed in on the login gate reaches it from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkConversationTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** Another member's phone (Bob's): its key and token at the server. */
    private inner class Bob {
        val id = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = post("/devices", """{"owner":"$id","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null)["token"]!!.jsonPrimitive.content
        private var seq = 0L

        /** Bob's channel [name] and an invite code to it. */
        fun channel(name: String): Pair<String, String> {
            val group = post("/chat/groups", """{"name":"$name","requestId":"r1"}""", token)["group"]!!.jsonPrimitive.content
            return group to post("/chat/invite", """{"group":"$group"}""", token)["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        }

        /** Bob's text in [group], signed as his composer signs it. */
        fun says(group: String, text: String) {
            val envelope = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id, epoch = "e1", seq = seq,
                sentAtMs = System.currentTimeMillis(), kind = "text", text = text)
            run.call { HttpChat(run.server.url + "/media/v4", { token })
                .pushMessages(0, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        }

        fun feed(): String = get("/chat/feed?after=0&wait=0", token)
    }

    private fun post(path: String, body: String, token: String?): JsonObject {
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.doOutput = true
        c.outputStream.use { it.write(body.encodeToByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    private fun get(path: String, token: String?): String {
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** Signed in on the login gate as ann@example.com, on the Chat tab. */
    private fun signedInOnChat() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.type("ann@example.com")
        run.click("Send code")
        run.until { "Change email" in run.text() }
        run.type(run.server.lastCode("ann@example.com")!!)
        run.click("Sign in")
        run.until { run.graph.account.state.value is AccountState.Bound && "Chat" in run.text() }
        run.click("Chat")
    }

    /** Joins the channel of invite [code] from the Chat tab's Join a Channel, then opens it on the Chat tab. */
    private fun joinOnChat(code: String, name: String) {
        run.turning { "Join a Channel" in run.text() }
        run.click("Join a Channel")
        run.turning { "Enter Invite Code" in run.text() }
        run.click("Enter Invite Code")
        run.turning { "Join a channel" in run.text() }
        run.type(code)
        // Joined, the join screen closes on the Devices tab's people.
        run.turning { name in run.text() }
        run.click("Chat")
        run.turning { name in run.text() }
    }

    @Test fun anotherMembersTextShowsInTheChannelAndTextsSentThereReachIt() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        bob.says(group, "warm up at five")
        run.turning { "warm up at five" in run.text() }
        for (text in listOf("see you there", "bringing the cones")) {
            run.type(text)
            run.click("Send")
            run.turning { text in run.text() }
        }
        // The push loop waits out its backoff (up to 30 s) after a failed push before it tries again.
        run.until(45_000) { bob.feed().let { "see you there" in it && "bringing the cones" in it } }
    }
}
