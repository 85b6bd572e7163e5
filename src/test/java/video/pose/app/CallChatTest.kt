package video.pose.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.calls.SessionPhase

/** The chat of a channel's call: More > Chat opens the channel's conversation over the call, More > Transcript its transcript. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallChatTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aTextSentFromTheCallsChatReachesTheChannel() {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cam = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        run.enrolled()
        run.inCamChannel(cam)
        // The Chat tab asks for frames without end: they come as the looper's clock is idled.
        ShadowChoreographer.setPaused(true)
        run.click("Chat")
        run.until { run.nodes().any { "Video call" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Video call")
        run.until { "Leave" in run.text() }
        run.click("More")
        run.until { "Invite" in run.text() }
        // The sheet's Chat, over the Home tab's.
        run.clickLast("Chat")
        run.until { run.nodes().any { "grabber" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        // The chat sheet's composer, after the Chat tab's under the call.
        run.until { run.nodes().count { SemanticsActions.SetText in it.config } == 2 }
        run.type("on court in five", index = 1)
        run.until { run.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "on court in five" } }
        run.clickLast("Send")
        run.until(30_000) { "on court in five" in run.send("GET", "/media/v4/chat/feed?after=0&wait=0", cam) }
    }

    @Test fun aTranscriptEntryCam1RelaysReachesTheCallsTranscriptThroughTheFeed() {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        run.callsProcess()
        val cam = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        run.enrolled()
        run.inCamChannel(cam)
        ShadowChoreographer.setPaused(true)
        run.click("Chat")
        run.until { run.nodes().any { "Video call" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Video call")
        run.until(30_000) { run.graph.calls.controller.session.value?.phase == SessionPhase.CONNECTED }
        // Captions are on (the saved preference) and the server offers them accurate: More > Transcript opens the call's
        // transcript, read once as the call connected.
        run.until { run.graph.calls.captions.accurate.value && "More" in run.text() }
        run.click("More")
        run.until { "Transcript" in run.text() }
        run.click("Transcript")
        run.until { run.nodes().any { "grabber" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        // cam1 joins the call and relays a final of its speech; the channel's feed tells this phone, which reads it on.
        val callId = run.graph.calls.controller.session.value!!.callId
        fun asCam(path: String, body: String) = run.send("POST", "/media/v4/calls/$callId$path", cam, body.encodeToByteArray())
        asCam("/join", "{}")
        asCam("/credentials", """{"connectionGeneration":1}""")
        asCam("/connected", """{"connectionGeneration":1}""")
        asCam("/transcript/relay", """{"connectionGeneration":1,"items":[{"uid":2,"sid":7,"ts":1,"culture":"en","text":"nice serve"}]}""")
        run.until(30_000) { run.text().any { "nice serve" in it } }
    }
}
