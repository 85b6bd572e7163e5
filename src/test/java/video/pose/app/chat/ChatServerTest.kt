package video.pose.app.chat

import android.app.Application
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64
import video.pose.stubs.server.PoseBackend

/** A text typed in a channel is signed, pushed to the replacement server and pulled by the other member. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatServerTest {
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app = RuntimeEnvironment.getApplication()

    /** One phone: its device key and server token, and the chat stack as ChatGraph joins it. */
    private inner class Phone(byte: String) {
        val id = "dev_" + byte.repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = post("/devices", null, """{"owner":"$id","publicKeySpki":"${key.publicSpki.toBase64()}"}""")["token"]!!.jsonPrimitive.content
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()
        val store = ChatStore(db.chatDao(), id, Files.createTempDirectory("chat").toFile())
        val sync = ChatSync(store, HttpChat("${server.url}/media/v4", { token }), scope)
        val composer = ChatComposer(store, id, key = { key }, parent = scope, poke = sync::poke)
        fun post(path: String, body: String) = post(path, token, body)
    }

    private val ann = Phone("a1")
    private val bob = Phone("b2")

    @After fun stop() {
        scope.cancel()
        server.stop()
        ann.db.close()
        bob.db.close()
    }

    private fun post(path: String, token: String?, body: String): JsonObject {
        val c = URL(server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.encodeToByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    @Test fun textSentInAChannelReachesTheOtherMember() = runBlocking {
        val channel = ann.post("/chat/groups", """{"name":"Team","requestId":"r1"}""")
        val group = channel["group"]!!.jsonPrimitive.content
        val generation = channel["generation"]!!.jsonPrimitive.content.toLong()
        val code = ann.post("/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        bob.post("/chat/join", """{"code":"$code"}""")
        for (p in listOf(ann, bob)) { p.sync.loadRoster(); p.sync.start(); p.composer.start() }

        // Both phones share this process's four V2Http threads, which their long polls can fill, so a push may wait for a poll to end.
        val id = ann.composer.sendText("hello team", group to generation)!!
        withTimeout(60_000) { while (bob.store.message(id) == null) delay(50) }
        val row = bob.store.message(id)!!
        assertEquals(ann.id, row.sender)
        assertEquals("hello team", ChatEnvelope.decodeEnvelope(row.envelope).text)
        withTimeout(60_000) { while (ann.store.message(id)?.serverSeq == null) delay(50) }
    }
}
