/*
 * Tests that a call link opened in the app previews its channel, joins that channel's call and,
 * once left, lists the call in the channel's history, and that a microphone switched off before
 * joining stays off. The helper other() plays a second phone by sending plain HTTP requests to
 * run.server, so each test first registers a device for a token, creates a channel and enables its
 * link at the server, and only then grants the microphone, enrolls the app and opens the link as
 * an ACTION_VIEW intent. The server's link preview is polled to check the call's state from
 * outside the app.
 */
package video.pose.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** A call link opened in the app: its channel is previewed, joining enters the channel's call, and the call left shows in its history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallLinkTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** A request of another phone to the server. */
    private fun other(method: String, path: String, body: String, token: String? = null): JsonObject {
        // The path is appended after "/media/v4", so it must begin with "/".
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Without a token no Authorization header is sent, as for the device registration that
        // issues one.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // A GET writes no body, so the preview calls pass "".
        if (method != "GET") {
            c.doOutput = true
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        // The response must be a JSON object; any other element makes this cast throw.
        return Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()) as JsonObject
    }

    @Test fun aCallLinkShowsItsChannelJoiningEntersTheCallAndTheCallLeftIsInItsHistory() {
        val token = other("POST", "/devices", """{"owner":"dev_host","publicKeySpki":"k"}""")["token"]!!.jsonPrimitive.content
        val channel = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token)
        val group = channel["group"]!!.jsonPrimitive.content
        val link = other("PUT", "/calls/link", """{"group":"$group","action":"enable"}""", token)["url"]!!.jsonPrimitive.content
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        run.enrolled()
        run.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        run.until { "Court 1" in run.text() }
        run.click("Join")
        // The preview token is the path segment after "/c/": a link ending in "/c/ab12/x" gives
        // "ab12".
        val preview = "/calls/link-preview?t=" + link.substringAfter("/c/").substringBefore('/')
        // The preview's flags and counts are compared as text, so boolean true reads as "true" and
        // the number 2 as "2".
        run.until { other("GET", preview, "", token)["live"]!!.jsonPrimitive.content == "true" }
        assertEquals("2", other("GET", preview, "", token)["memberCount"]!!.jsonPrimitive.content)

        // Leaving the call the app entered (one left while its entry is in flight ends when its reservation lapses) ends
        // it at the server, and it then shows in the channel's call history.
        val calls = run.graph.calls
        // Waits for a non-empty call id so the !! on the next line finds a session.
        run.until { calls.controller.session.value?.callId.orEmpty().isNotEmpty() }
        val callId = calls.controller.session.value!!.callId
        calls.controller.leave()
        run.until { calls.controller.session.value == null }
        run.until { other("GET", preview, "", token)["live"]!!.jsonPrimitive.content == "false" }
        // The history is watched with the generation returned when the channel was created.
        calls.history.watch(group, channel["generation"]!!.jsonPrimitive.content.toLong())
        // orEmpty covers the time before the channel's history has loaded.
        run.until { calls.history.items.value[group].orEmpty().any { it.callId == callId } }
    }

    /** The microphone switched off in the link's pre-join dialog stays off in the call, though the permission is held. */
    @Test fun aCallJoinedFromALinkWithTheMicrophoneOffStartsMuted() {
        val token = other("POST", "/devices", """{"owner":"dev_host","publicKeySpki":"k"}""")["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token)["group"]!!.jsonPrimitive.content
        val link = other("PUT", "/calls/link", """{"group":"$group","action":"enable"}""", token)["url"]!!.jsonPrimitive.content
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        run.enrolled()
        run.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        run.until { "Court 1" in run.text() }
        // The pre-join mic control is found by its test tag; first throws if it is absent.
        val mic = run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "preJoinMic" }
        // Runs the node's click action directly; checkNotNull fails if the node has no action.
        checkNotNull(mic.config[SemanticsActions.OnClick].action).invoke()
        run.click("Join")
        val calls = run.graph.calls
        run.until { calls.controller.session.value?.callId.orEmpty().isNotEmpty() }
        // The session must start muted even though RECORD_AUDIO was granted above.
        assertFalse(calls.controller.session.value!!.micOn)
        // Leaves and waits for the session to clear so the test ends with no call.
        calls.controller.leave()
        run.until { calls.controller.session.value == null }
    }
}
