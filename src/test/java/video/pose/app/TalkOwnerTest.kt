/*
 * Drives the app under Robolectric against the server that AppRun exposes at run.server.url,
 * checking what a channel's owner can do and what reaches them. Each test first calls ownChannel
 * for the owner's token and group. One test then walks the channels sheet by clicking
 * accessibility labels and waiting on rendered text, archiving the channel and then deleting it.
 * The other test has a second device join by invite and push a signed schedule whose alarm must be
 * armed and then fired on the owner's phone. The described and status helpers read the semantics
 * tree and the server's HTTP status code directly, without the app's own client.
 */
package video.pose.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.HttpChat
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** A channel's owner as the replacement server names it: the channel's admin in the sheet and its schedules' alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkOwnerTest {
    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own AppRun.
     */
    private val run = AppRun()

    /**
     * Runs after every test, a failed one included, so each run is ended before the next begins.
     */
    @After fun stop() = run.stop()

    /**
     * Parses a server reply as a JSON object; jsonObject throws if the reply is any other JSON
     * element.
     */
    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    @Test fun theOwnerDeletesTheirChannelFromTheChannelsSheet() {
        val (token, group) = run.ownChannel()
        // The conversation's channel bar, announced with the channel's name.
        run.until { described("Court 1 Switch channel") }
        run.click("Court 1 Switch channel")
        // The sheet marks the channel as this phone's own.
        run.until { "Court 1" in run.text() && "You" in run.text() }
        // Delete Channel is sought only after Archive: the channel first moves under Archived (1),
        // and that list's overflow menu is then opened for the delete.
        run.click("More for Court 1")
        run.until { "Archive" in run.text() }
        run.click("Archive")
        run.until { "Archived (1)" in run.text() }
        run.click("Archived (1)")
        run.until { described("More for Court 1") }
        run.click("More for Court 1")
        run.until { "Delete Channel" in run.text() }
        run.click("Delete Channel")
        // The confirmation names the channel in quotes; clicking Delete confirms it, after which
        // the name must vanish from the screen.
        run.until { "Delete \"Court 1\"?" in run.text() }
        run.click("Delete")
        run.until { "Court 1" !in run.text() }
        // The owner's own token must now get 404 for the group, so the deletion reached the server
        // and not only the local list.
        assertEquals(404, status("/media/v4/chat/group?group=$group", token))
    }

    @Test fun anotherMembersScheduleArmsTheOwnersAlarmWhichNotifiesAtItsTime() {
        // Granted before the channel is set up so the alarm's notification can be posted and later
        // found through the NotificationManager shadow.
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (token, group) = run.ownChannel()
        // Bob's phone joins by the channel's invite code.
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        // Registers the second device with its P256 public key as base64 SPKI; the token in the
        // reply is its bearer credential for the calls that follow.
        val bobToken = run.send("POST", "/media/v4/devices", null, """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""".encodeToByteArray())
            .json()["token"]!!.jsonPrimitive.content
        // The invite is minted with the owner's token, and the second device redeems its code with
        // its own.
        val code = run.send("POST", "/media/v4/chat/invite", token, """{"group":"$group"}""".encodeToByteArray())
            .json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.send("POST", "/media/v4/chat/join", bobToken, """{"code":"$code"}""".encodeToByteArray())
        // Bob's schedule: a minute of drills, then the coach's feedback 10 s from now.
        val at = System.currentTimeMillis() + 10_000L
        val blocks = listOf(ChatSchedule.Activity("Drills", 1, ChatSchedule.Type.PRACTICE), ChatSchedule.Activity("Feedback", 10, ChatSchedule.Type.COACH))
        val schedule = ChatEnvelope.Envelope(id = "m_%016x".format(1), group = group, from = bob, epoch = "e1", seq = 1,
            sentAtMs = System.currentTimeMillis(), kind = "schedule",
            schedule = ChatSchedule.scheduleBody(ChatSchedule.Schedule("Today", at - 60_000L, "UTC", blocks)))
        // Pushed through HttpChat with the second device's token and signed with its key, so the
        // owner's app takes it in as any member's message.
        run.call { HttpChat(run.server.url + "/media/v4", { bobToken })
            .pushMessages(0, listOf(ChatPushMessage(schedule.id, ChatEnvelope.encode(schedule), ChatEnvelope.signEnvelope(key, schedule)))) }
        val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
        // The wait ends only when the next alarm is armed for exactly the Feedback start; an alarm
        // for any other time keeps it polling.
        run.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == at }
        // The alarm goes off at its time, as AlarmManager sends it.
        run.until { System.currentTimeMillis() >= at }
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        val notices = shadowOf(run.app.getSystemService(NotificationManager::class.java))
        // The title joins the block's name and its length in minutes, so a notice for Drills would
        // not end the wait.
        run.until { notices.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Feedback · 10 min" } }
    }

    /**
     * Matches a substring of any node's content description, so the label given may be part of a
     * longer one.
     */
    private fun described(label: String) = run.nodes().any { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /**
     * Reads only the status code with the bearer token; responseCode returns 404 as a number and
     * opens no input stream, so nothing throws here.
     */
    private fun status(path: String, token: String): Int =
        (java.net.URL(run.server.url + path).openConnection() as java.net.HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $token") }.responseCode
}
