package video.pose.app.calls

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.stubs.server.PoseBackend

/** The calls jobs against the replacement server, each device through its own HttpCalls and stores. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallsServerTest {
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = RuntimeEnvironment.getApplication()

    /** One phone: its server token, and the calls stack wired as CallsParts wires it (the host is the call process). */
    private inner class Phone(name: String) {
        val token = post("/devices", null, """{"owner":"$name-device","publicKeySpki":"spki-$name"}""")["token"]!!.jsonPrimitive.content
        val remote = HttpCalls("${server.url}/media/v4") { token }
        val store = CallsStore(remote, scope)
        val host = FakeHost()
        val controller = CallController(remote, store, host, scope)
        fun post(path: String, body: String, method: String = "POST") = post(path, token, body, method)
    }

    private val ann = Phone("ann")
    private val bob = Phone("bob")
    private val channel = ann.post("/chat/groups", """{"name":"Team","requestId":"r1"}""")
    private val group = channel["group"]!!.jsonPrimitive.content
    private val generation = channel["generation"]!!.jsonPrimitive.content.toLong()

    init {
        val code = ann.post("/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        bob.post("/chat/join", """{"code":"$code"}""")
    }

    @After fun stop() {
        scope.cancel()
        server.stop()
        CallActions.handler = null
    }

    private fun post(path: String, token: String?, body: String, method: String = "POST"): JsonObject {
        val c = URL(server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.encodeToByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    /** Waits for a condition that the app's own requests make true; the timeout is generous for a loaded machine. */
    private fun waitFor(what: () -> Boolean) = runBlocking {
        withTimeout(60_000) { while (!what()) delay(20) }
    }

    /** Ann starts the call in the channel, her call process reports the channel joined, and the server's answer to that report is in. */
    private fun annCalls(): CallSession {
        ann.controller.startOrJoin(group, generation)
        // The joined state, not the grant: the join records the grant before its state, which would overwrite "connected".
        waitFor { ann.host.state.value.generation != null }
        ann.host.state.value = ann.host.state.value.copy(connection = "connected")
        waitFor { ann.controller.session.value?.phase == SessionPhase.CONNECTED }
        val session = ann.controller.session.value!!
        waitFor { ann.store.state.value.byId(session.callId)?.call?.participants?.any { it.participantId == session.participantId && it.state == "connected" } == true }
        return session
    }

    @Test fun startingACallFromAChannelJoinsItsRtcChannelAndRingsTheOtherMember() {
        val session = annCalls()
        assertEquals(group, session.group)
        assertEquals(session.callId, ann.host.grants.single().room)
        bob.store.hint()
        waitFor { bob.store.state.value.byId(session.callId)?.ring != null }
        assertEquals("connected", bob.store.state.value.byId(session.callId)!!.call.participants
            .single { it.participantId == session.participantId }.state)
    }

    @Test fun decliningARingFromItsNotificationActionEndsTheRing() {
        val callId = annCalls().callId
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifier = CallNotifier(app, bob.host, { false }, ackFor = { _, _, _, _ -> }, activeCallId = { null }, groupName = { "Team" })
        bob.store.onChange { notifier.onState(it) }
        // As CallsParts hands the notification's decline to the controller.
        CallActions.handler = { action, id ->
            if (action == CallIntents.ACTION_DECLINE) bob.store.state.value.byId(id.orEmpty())?.let { bob.controller.decline(it) }
        }
        val posted = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications }
        bob.store.hint()
        waitFor { posted().isNotEmpty() }
        posted().single().actions.single { it.title == "Decline" }.actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The store publishes the ring's end before its listeners (the notifier among them) run.
        waitFor { shadowOf(android.os.Looper.getMainLooper()).idle(); bob.store.state.value.byId(callId)?.ring == null && posted().isEmpty() }
        ann.store.hint()
        waitFor { ann.store.state.value.byId(callId)?.call?.participants?.any { it.state == "declined" } == true }
    }

    @Test fun aChannelNotificationTurnedOffIsSentAndReadBack() {
        val sent = NotifyPrefsStore(bob.remote, scope)
        sent.setChannelMode(group, NotifyMode.OFF)
        // The store holds the server's answer to its write once the write is in.
        waitFor { sent.prefs.value != null }
        val again = NotifyPrefsStore(bob.remote, scope)
        again.load()
        waitFor { again.prefs.value != null }
        assertEquals(NotifyMode.OFF, again.modeFor(group))
        assertEquals(NotifyMode.OFF, again.prefs.value!!.channels[group]?.mode)
    }

    @Test fun aCallLinkLetsAnotherPhoneJoinTheCall() {
        val callId = annCalls().callId
        // Shared from Ann's call screen, as the share sheet gets it.
        val url = runBlocking {
            val shared = async(start = CoroutineStart.UNDISPATCHED) { ann.controller.events.filterIsInstance<CallEvent.ShareLink>().first() }
            ann.controller.shareLink()
            withTimeout(60_000) { shared.await() }.url
        }
        val carol = Phone("carol")
        carol.controller.enterByLink(CallWire.callLinkToken(URL(url).path)!!, name = "Carol")
        waitFor { carol.host.grants.isNotEmpty() }
        assertEquals(callId, carol.controller.session.value?.callId)
        assertEquals(group, carol.controller.session.value?.group)
    }

    @Test fun aDeadCallLinkIsRefusedWithItsToastAndNoSession() {
        val carol = Phone("carol")
        val toast = runBlocking {
            val shown = async(start = CoroutineStart.UNDISPATCHED) { carol.controller.events.filterIsInstance<CallEvent.Toast>().first() }
            carol.controller.enterByLink("no-such-link", name = "Carol")
            withTimeout(60_000) { shown.await() }
        }
        assertEquals(ToastKey.LINK_INVALID, toast.key)
        assertEquals(null, carol.controller.session.value)
        assertTrue(carol.host.grants.isEmpty())
    }

    @Test fun recordingTurnedOnInACallShowsForTheOtherMember() {
        val callId = annCalls().callId
        ann.controller.setRecording(true)
        // The controller adopts the server's answer into the session.
        waitFor { ann.controller.session.value?.recording?.desiredEnabled == true }
        bob.store.hint()
        waitFor { bob.store.state.value.byId(callId)?.call?.recording?.state == "on" }
    }

    @Test fun captionsTurnedOnAskTheServerForThisPhonesLanguage() {
        val session = annCalls()
        val prefs = object : CallCaptionPrefs { override var on = false; override var mode = "original" }
        CallCaptionsController(ann.controller.session, ann.host, ann.remote, scope, prefs, { "de" }).setOn(true)
        assertTrue(prefs.on)
        // The ask's reply carries no snapshot, so the other member's inbox is read until it shows. An ask that did not
        // get through is sent again on the next change of the call, as the call process's pulse brings one.
        waitFor {
            ann.host.pulse.tryEmit(Unit)
            bob.store.hint()
            bob.store.state.value.byId(session.callId)?.call?.participants
                ?.any { it.participantId == session.participantId && it.captionsLang == "de" } == true
        }
        assertEquals("live", bob.store.state.value.byId(session.callId)!!.call.captions.status)
    }

    @Test fun aFinishedCallShowsInTheChannelsHistory() {
        val callId = annCalls().callId
        ann.controller.leave()
        // The server's answer to the leave drops the ended call from Ann's inbox.
        waitFor { ann.controller.session.value == null && ann.store.state.value.byId(callId) == null }
        val history = CallHistoryStore(bob.remote, scope)
        history.watch(group, generation)
        waitFor { history.items.value[group] != null }
        val item = history.items.value.getValue(group).single()
        assertEquals(callId, item.callId)
        assertTrue(item.missedByMe)
    }
}
