/*
 * Checks two background behaviours of Talk against the PoseBackend test server. First, a message
 * from ann raises bob's message notification, and that notification stays gone once it has been
 * dismissed. Second, turning Listen on starts TalkService in the foreground. Ann runs on a
 * ChatSync and a ChatComposer wired up in the test itself, while bob runs a full ChatGraph on the
 * shared IO scope. Phones enroll through raw HTTP posts while they are constructed, so the server
 * field must come first; teardown closes bob's graph before the scope and the server, then both
 * databases.
 */
package video.pose.app.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings
import video.pose.app.interval.PoseV2Database
import video.pose.app.summary.DaySummariesSurface
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64
import video.pose.stubs.server.PoseBackend

/** Talk in the background: the message notification and the listening service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TalkNotifyTest {
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app = RuntimeEnvironment.getApplication()
    private val base = "${server.url}/media/v4"

    private inner class Phone(byte: String) {
        val id = "dev_" + byte.repeat(16)
        val key = Crypto.generateP256KeyPair()
        /**
         * Enrollment needs no token; the returned one authorizes this phone's later posts and
         * HttpChat calls.
         */
        val token = post("/devices", null, """{"owner":"$id","publicKeySpki":"${key.publicSpki.toBase64()}"}""")["token"]!!.jsonPrimitive.content
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()
        val store = ChatStore(db.chatDao(), id, Files.createTempDirectory("chat").toFile())
        fun post(path: String, body: String) = post(path, token, body)
    }

    private val ann = Phone("a1")
    private val bob = Phone("b2")
    private val summaries = DaySummariesSurface.http({ false }, base, { "" }, scope,
        MutableStateFlow("original"), MutableStateFlow("en"), {}, {}, emptyFlow(), app.getSharedPreferences("summary", 0), { null }, { "" })
    /**
     * Only bob gets a ChatGraph, and it is built from bob's id, store, token and key.
     */
    private val bobGraph = ChatGraph(app, bob.id, bob.store, HttpChat(base, { bob.token }), AppSettings(app), { bob.key }, summaries, scope)

    @After fun stop() {
        bobGraph.close()
        scope.cancel()
        server.stop()
        ann.db.close()
        bob.db.close()
    }

    /**
     * Posts a JSON body and parses the reply as a JSON object; a token, when given, goes in a
     * Bearer header, and an HTTP error status makes the read throw.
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
     * Returns the active notification with id 1004, the id this test treats as the message
     * notification, or null when none is showing.
     */
    private fun shown() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.firstOrNull { it.id == 1004 }

    @Test fun messageArrivingInTheBackgroundIsNotified() = runBlocking {
        // The app is granted POST_NOTIFICATIONS before any message is sent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val channel = ann.post("/chat/groups", """{"name":"Team","requestId":"r1"}""")
        val group = channel["group"]!!.jsonPrimitive.content
        // The channel's generation is read along with its id, because the composer addresses a
        // group by the pair.
        val generation = channel["generation"]!!.jsonPrimitive.content.toLong()
        val code = ann.post("/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        // Bob joins by posting the code directly, so he is already a member when his graph loads
        // its roster.
        bob.post("/chat/join", """{"code":"$code"}""")
        val annSync = ChatSync(ann.store, HttpChat(base, { ann.token }), scope)
        // The composer's only link to ann's sync is annSync::poke, passed as its poke callback.
        val annComposer = ChatComposer(ann.store, ann.id, key = { ann.key }, parent = scope, poke = annSync::poke)
        // Ann's sync and composer are both started before the message is sent; bob's roster is
        // loaded before his graph starts.
        annSync.loadRoster(); annSync.start(); annComposer.start()
        bobGraph.sync.loadRoster()
        bobGraph.start()

        annComposer.sendText("practice at six", group to generation)!!
        // Allows up to 60 seconds for the message to go from ann through the server to bob's graph
        // and surface as a notification.
        withTimeout(60_000) { while (shown() == null) delay(50) }
        // The notification is read back as MessagingStyle, and its last message must carry ann's
        // text.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown()!!.notification)!!
        assertEquals("practice at six", style.messages.last().text.toString())

        // Swiped away: the same message does not bring it back.
        TalkNotifyReceiver.attach(bobGraph::notifyDismissed)
        // The delete intent is captured before the notification is cancelled.
        val delete = shadowOf(shown()!!.notification.deleteIntent).savedIntent
        app.getSystemService(NotificationManager::class.java)!!.cancel(1004)
        // The receiver is called directly with the delete intent a swipe would broadcast, and
        // attach routes that to bobGraph.notifyDismissed.
        TalkNotifyReceiver().onReceive(app, delete)
        bobGraph.scheduleNotification()
        // After a fresh scheduling pass over the same message, 500 ms gives any repost time to
        // happen before checking that none did.
        delay(500)
        assertNull(shown())
    }

    @Test fun turningListenOnStartsTheListeningServiceInTheForeground() {
        // The activity is reported resumed and the graph attached before arming, and Listen is
        // disclosed before it is enabled.
        TalkService.activityResumed(true)
        TalkService.attach(bobGraph)
        bobGraph.settings.setTalkListenDisclosed()
        bobGraph.settings.setTalkListen(true)
        bobGraph.armListen()
        // Robolectric records the startService call instead of running it, so the service is built
        // from the recorded intent and driven through onCreate and onStartCommand.
        val started = shadowOf(app).nextStartedService
        assertEquals(TalkService.ACTION_START, started.action)
        val service = Robolectric.buildService(TalkService::class.java, started).create().startCommand(0, 1).get()
        // The service must have gone to the foreground with notification id 1001.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
    }
}
