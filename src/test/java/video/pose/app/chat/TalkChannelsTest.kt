/*
 * Builds two phones, ann and bob, each enrolled with the PoseBackend test server through raw HTTP
 * posts, each with its own in-memory Room database, ChatStore and ChatGraph, all sharing one IO
 * scope. Tests create a channel as ann over HTTP. They then drive a graph's Talk model and poll
 * its state until the expected selection, archive flag or deleted entry shows up. Every poll is
 * bounded by a 30-second timeout. Teardown closes both graphs before cancelling the shared scope
 * and stopping the server, and closes the databases last.
 */
package video.pose.app.chat

import android.app.Application
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings
import video.pose.app.interval.PoseV2Database
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.ui.talk.TalkNotice
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64
import video.pose.stubs.server.PoseBackend

/** Joining and channel admin from the Talk screen's model, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TalkChannelsTest {
    /**
     * Port 0 lets the server pick a free port; base is built from the url it actually got.
     */
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app = RuntimeEnvironment.getApplication()
    private val base = "${server.url}/media/v4"

    /** One phone with its chat graph as AppGraph builds it. */
    private inner class Phone(byte: String) {
        /**
         * Sixteen repeats of the given two characters give each phone a fixed-length id that
         * differs between phones.
         */
        val id = "dev_" + byte.repeat(16)
        val key = Crypto.generateP256KeyPair()
        /**
         * Enrollment happens while the phone is constructed and needs no token; the returned token
         * authorizes this phone's later posts and its HttpChat.
         */
        val token = post("/devices", null, """{"owner":"$id","publicKeySpki":"${key.publicSpki.toBase64()}"}""")["token"]!!.jsonPrimitive.content
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()
        val store = ChatStore(db.chatDao(), id, Files.createTempDirectory("chat").toFile())
        val summaries = DaySummariesSurface.http({ false }, base, { "" }, scope,
            MutableStateFlow("original"), MutableStateFlow("en"), {}, {}, emptyFlow(), app.getSharedPreferences("summary", 0), { null }, { "" })
        /**
         * The graph gets its key pair lazily through a lambda and runs its work on the test's
         * shared scope.
         */
        val graph = ChatGraph(app, id, store, HttpChat(base, { token }), AppSettings(app), { key }, summaries, scope)
        /**
         * Shortcut that sends this phone's token with the outer post.
         */
        fun post(path: String, body: String) = post(path, token, body)
    }

    private val ann = Phone("a1")
    private val bob = Phone("b2")

    /**
     * Graphs are closed before the scope they run on is cancelled and before the server goes away,
     * and the databases are closed only after that.
     */
    @After fun stop() {
        ann.graph.close()
        bob.graph.close()
        scope.cancel()
        server.stop()
        ann.db.close()
        bob.db.close()
    }

    /**
     * Posts a JSON body and parses the reply as a JSON object, adding a Bearer header only when a
     * token is given; reading inputStream throws on an HTTP error status, so a refused request
     * fails the test.
     */
    private fun post(path: String, token: String?, body: String): JsonObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.encodeToByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    /**
     * Ann creates a channel named Team, and the group id is read from the reply.
     */
    private fun channel(): String = ann.post("/chat/groups", """{"name":"Team","requestId":"r1"}""")["group"]!!.jsonPrimitive.content

    @Test fun closingTheGraphEndsTheWorkItsStartLaunched() {
        bob.graph.start()
        bob.graph.close()
        // close must cancel the Job of chatScope, the scope holding the work start launched.
        assertTrue(bob.graph.chatScope.coroutineContext[Job]!!.isCancelled)
    }

    @Test fun anInviteCodeJoinsTheChannelAndSelectsIt() = runBlocking {
        val group = channel()
        // The code comes from ann's invite reply; bob joins through his Talk model rather than
        // posting himself.
        val code = ann.post("/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        bob.graph.start()
        val talk = bob.graph.openTalk()
        join(talk, code)
        // Joining completes asynchronously: the loop waits until the model lists the group as
        // selected, and then the store's saved selection must name the same group.
        withTimeout(30_000) { while (talk.model.value.groups.none { it.id == group && it.selected }) delay(50) }
        assertEquals(group, bob.store.selection()?.groupId)
    }

    @Test fun anArchivedChannelShowsArchivedAndRefusesNewMessages() = runBlocking {
        val group = channel()
        ann.graph.sync.loadRoster()
        ann.graph.start()
        val talk = ann.graph.openTalk()
        // Each pass asks the model for a refresh, so the wait does not depend on the model
        // noticing the new channel by itself.
        withTimeout(30_000) { while (talk.model.value.groups.none { it.id == group }) { talk.scheduleRefresh(); delay(50) } }
        archiveChannel(ann.graph, talk, group, true)
        withTimeout(30_000) { while (talk.model.value.groups.none { it.id == group && it.archived }) { talk.scheduleRefresh(); delay(50) } }
        // With the channel archived, refuseArchived reports true and leaves CHANNEL_ARCHIVED as
        // the model's notice.
        assertTrue(talk.refuseArchived())
        assertEquals(TalkNotice.CHANNEL_ARCHIVED, talk.model.value.notice)
    }

    @Test fun aDeletedMessageShowsInTheRecentlyDeletedBin() = runBlocking {
        val group = channel()
        ann.graph.sync.loadRoster()
        ann.graph.start()
        val talk = ann.graph.openTalk()
        // sendText returns a nullable message id for the group selection held in ann's store; !!
        // fails the test if nothing was sent.
        val id = ann.graph.composer!!.sendText("wrong channel", ann.store.groupSelection()!!)!!
        // The delete waits until the message has a server sequence number, meaning the server has
        // stored it.
        withTimeout(30_000) { while (ann.store.message(id)?.serverSeq == null) delay(50) }
        talk.entries.delete(listOf(EntryRef.message(id)), group)
        withTimeout(30_000) {
            // The entries are reloaded on each pass until the deleted message's id appears among
            // them.
            while (talk.entries.state.value.items.none { it.id == id }) { talk.entries.load(); delay(200) }
        }
    }
}
