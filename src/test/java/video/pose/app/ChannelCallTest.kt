package video.pose.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.calls.SessionPhase
import video.pose.app.chat.TalkService
import video.pose.app.chat.join
import video.pose.app.service.Notifications
import video.pose.app.service.OngoingNotice

/** Calls in a channel this phone shares with Bob, whose phone is stood in by requests to the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ChannelCallTest {
    private val run = AppRun()
    private lateinit var token: String
    private lateinit var group: String
    private var generation = 0L

    @After fun stop() = run.stop()

    /** A request of Bob's phone to the server. */
    private fun bob(method: String, path: String, body: String? = null): JsonObject =
        Json.parseToJsonElement(run.send(method, "/media/v4$path", if (::token.isInitialized) token else null, body?.encodeToByteArray())).jsonObject

    /** Bob's channel Court 1, joined here and open in Talk, with the app started and allowed the microphone and notices. */
    private fun inBobsChannel() {
        token = bob("POST", "/devices", """{"owner":"dev_bob","publicKeySpki":"k"}""")["token"]!!.jsonPrimitive.content
        val channel = bob("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""")
        group = channel["group"]!!.jsonPrimitive.content
        generation = channel["generation"]!!.jsonPrimitive.content.toLong()
        val code = bob("POST", "/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        run.enrolled()
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
    }

    /** Bob starts a call in the channel and is connected to it; answers its id. */
    private fun bobCalls(request: String): String {
        val started = bob("POST", "/calls/start", """{"group":"$group","generation":$generation,"initialMode":"voice","requestId":"$request"}""")
        val id = started["call"]!!.jsonObject["callId"]!!.jsonPrimitive.content
        bob("POST", "/calls/$id/connected", """{"connectionGeneration":1}""")
        return id
    }

    private fun ring(): Notification? =
        shadowOf(run.app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { n -> n.actions.orEmpty().any { it.title == "Decline" } }

    @Test fun aCallBobStartsRingsHereAndIsDeclinedFromItsNotification() {
        inBobsChannel()
        run.background()
        val callId = bobCalls("c1")
        run.until(30_000) { ring() != null }
        check(ring()!!.extras.getString(Notification.EXTRA_TITLE) == "Court 1")
        ring()!!.actions.single { it.title == "Decline" }.actionIntent.send()
        run.until { ring() == null && participants(callId).any { it == "declined" } }
    }

    @Test fun aRingJoinedFromItsNotificationOpensTheCallNamedByItsChannel() {
        inBobsChannel()
        run.background()
        val callId = bobCalls("c1")
        run.until(30_000) { ring() != null }
        ring()!!.actions.single { it.title == "Join" }.actionIntent.send()
        run.launch(shadowOf(run.app).nextStartedActivity)
        // The in-call screen over Home names the call by its channel, not by the channel's id.
        run.until { "Leave" in run.text() && "Court 1" in run.text() }
        assertFalse(group in run.text())
        run.until { participants(callId).count { it == "joining" || it == "connected" } == 2 }
    }

    @Test fun aCallStartedFromTheChannelsBarRingsBob() {
        inBobsChannel()
        chat()
        run.until { run.nodes().any { "Video call" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Video call")
        run.until { "Leave" in run.text() }
        // Bob's inbox holds the call in the channel, ringing him.
        run.until {
            bob("GET", "/calls/inbox")["items"]!!.jsonArray.map { it.jsonObject }
                .any { it["call"]!!.jsonObject["group"]!!.jsonPrimitive.content == group && it["ring"] is JsonObject }
        }
    }

    @Test fun theChannelShowsACallDeclinedAndOneAcceptedFromTheirRingsInItsHistory() {
        inBobsChannel()
        run.background()
        val declined = bobCalls("c1")
        run.until(30_000) { ring() != null }
        ring()!!.actions.single { it.title == "Decline" }.actionIntent.send()
        run.until { ring() == null && participants(declined).any { it == "declined" } }
        bob("POST", "/calls/$declined/leave", """{"connectionGeneration":1}""")
        val accepted = bobCalls("c2")
        run.until(30_000) { ring() != null }
        ring()!!.actions.single { it.title == "Join" }.actionIntent.send()
        run.launch(shadowOf(run.app).nextStartedActivity)
        // Left once its entry is answered (a call left while its entry is in flight is left when its reservation lapses).
        run.until { "Leave" in run.text() && run.graph.calls.controller.session.value?.callId == accepted }
        run.click("Leave")
        run.until { participants(accepted).count { it == "left" } == 1 }
        bob("POST", "/calls/$accepted/leave", """{"connectionGeneration":1}""")
        chat()
        run.until { run.text().count { it == "\uD83D\uDCDE Voice call · 1 min" } == 2 }
    }

    @Test fun aCallInTheChannelIsQuotedFromItsMenuAndTheQuoteGoesWithTheAnswer() {
        inBobsChannel()
        val callId = bobCalls("c1")
        bob("POST", "/calls/$callId/leave", """{"connectionGeneration":1}""")
        chat()
        run.until { run.text().any { "Voice call" in it } }
        run.hold(run.text().first { "Voice call" in it })
        run.until { "Quote into prompt" in run.text() }
        run.click("Quote into prompt")
        run.until { described().any { "Remove quote" in it } }
        run.type("about that call")
        run.click("Send")
        // Shown over the answer as the call's quote (the call is in this channel's timeline), and sent with it to Bob.
        run.until { described().any { "Quoted Call [Call]" in it } }
        run.until(45_000) {
            run.send("GET", "/media/v4/chat/feed?after=0&wait=0", token).replace("\\\"", "\"").let { "\"id\":\"$callId\"" in it && "\"kind\":\"call\"" in it }
        }
    }

    private fun described(): List<String> = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    @Test fun theListeningCardShowsAgainOnceACallEnds() {
        run.callsProcess()
        inBobsChannel()
        // Listening on: talk's service stands with its listening card.
        run.graph.appSettings.setTalkListenDisclosed()
        run.graph.appSettings.setTalkListen(true)
        run.graph.chat.value!!.armListen()
        var listen: Intent? = null
        run.until { listen = generateSequence { shadowOf(run.app).nextStartedService }.firstOrNull { it.action == TalkService.ACTION_START }; listen != null }
        Robolectric.buildService(TalkService::class.java, listen).create().startCommand(0, 1)
        run.until { card() == OngoingNotice.Rank.LISTENING }
        // A call started from the channel's bar takes the card; once it is left, the listening card shows again.
        chat()
        run.until { run.nodes().any { "Video call" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Video call")
        run.until(30_000) { run.graph.calls.controller.session.value?.phase == SessionPhase.CONNECTED }
        run.until { card() == OngoingNotice.Rank.CALL }
        run.graph.calls.controller.leave()
        run.until { run.graph.calls.controller.session.value == null }
        run.until { card() == OngoingNotice.Rank.LISTENING }
    }

    /** The rank of the app's ongoing card in the shade, if one is up. */
    private fun card(): OngoingNotice.Rank? = run.app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .firstOrNull { it.id == Notifications.ID }?.notification?.let(OngoingNotice::rankOf)

    /**
     * The Chat tab, open on the channel. It asks for frames without end, so the Choreographer is paused and frames come as
     * [AppRun.until] idles the clock.
     */
    private fun chat() {
        ShadowChoreographer.setPaused(true)
        run.click("Chat")
    }

    /** The states of the call's participants, as Bob's inbox shows them. */
    private fun participants(callId: String): List<String> = bob("GET", "/calls/inbox")["items"]!!.jsonArray
        .map { it.jsonObject["call"]!!.jsonObject }.firstOrNull { it["callId"]!!.jsonPrimitive.content == callId }
        ?.get("participants")?.jsonArray.orEmpty().map { it.jsonObject["state"]!!.jsonPrimitive.content }
}
