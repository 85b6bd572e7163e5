package video.pose.app.ui

import io.agora.rtm.ErrorInfo
import io.agora.rtm.MessageEvent
import io.agora.rtm.PublishOptions
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmEventListener
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.interval.OpenPreview
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.interval.PreviewCommandWire
import video.pose.core.interval.PreviewControlState
import video.pose.core.interval.PreviewControlWire
import video.pose.core.protocol.CameraSettingsApplied

/**
 * A paired camera phone reached only over the internet: the Devices tab opens its remote viewfinder, whose preview
 * lease the camera grants through the server, and whose Zoom, Centre and Lock-focus go to the camera over the realtime
 * link (the RTM stand-in). The test is the camera phone cam1: it answers the server's preview commands and the
 * viewfinder exchange on its own RTM client, applying what it is asked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemoteViewfinderRealtimeTest {
    private val run = AppRun()
    private var camera: RtmClient? = null

    @After fun stop() {
        camera?.release()
        run.stop()
    }

    /** cam1 on the RTM stand-in: it answers each viewfinder get or set with its settings, keeping the zoom it is sent. */
    private inner class StandInCamera(appId: String, token: String) : RtmEventListener {
        val asked = CopyOnWriteArrayList<JsonObject>()
        @Volatile var zoom = 1f
        val client: RtmClient = RtmClient.create(RtmConfig.Builder(appId, "cam1").eventListener(this).build())

        init {
            client.login(token, callback)
        }

        override fun onMessageEvent(event: MessageEvent) {
            val wire = runCatching { Json.parseToJsonElement(event.message!!.data as String).jsonObject }.getOrNull() ?: return
            if (wire["protocol"]?.jsonPrimitive?.content != "camera-viewfinder-v1") return
            asked += wire
            (wire["settings"] as? JsonObject)?.get("zoom")?.jsonPrimitive?.content?.toFloatOrNull()?.let { zoom = it }
            val applied = CameraSettingsApplied(zoom = zoom, zoomMin = 1f, zoomMax = 4f, focusLock = false, focusState = "AUTO")
            val reply = buildJsonObject {
                put("protocol", "camera-viewfinder-v1")
                put("kind", "reply")
                put("requestId", wire["requestId"]!!.jsonPrimitive.content)
                put("exchangeId", wire["exchangeId"]!!.jsonPrimitive.content)
                put("result", buildJsonObject {
                    put("supported", true)
                    put("applied", Json.encodeToJsonElement(CameraSettingsApplied.serializer(), applied))
                })
            }
            val options = PublishOptions().apply {
                setChannelType(RtmConstants.RtmChannelType.USER)
                setCustomType("pose.video/v3")
            }
            client.publish(event.publisherId, reply.toString(), options, callback)
        }
    }

    private val callback = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {}
        override fun onFailure(errorInfo: ErrorInfo?) {}
    }

    /** cam1 answers the preview commands the server holds for it: each open is granted as a live lease to its viewer. */
    private fun grantPreviews(cam: String, viewer: String) {
        val pending = Json.parseToJsonElement(run.send("GET", "/control/v4/previews/pending", cam)).jsonObject["entries"]!!
        for (entry in (pending as kotlinx.serialization.json.JsonArray).map { it.jsonObject }) {
            val proof = entry["proof"]!!.jsonObject
            val command = PreviewCommandWire.decode(proof["canonicalCommand"]!!.jsonPrimitive.content)
            val reply = PreviewCommandReply(command.commandId, command.previewId, true, null,
                PreviewControlState(command.sessionId, command.previewId, "cam1", viewer, 1L, if (command is OpenPreview) "LIVE" else "CLOSED"))
            val body = buildJsonObject {
                put("proof", proof)
                put("reply", PreviewControlWire.encodeReply(reply).toString())
            }
            run.send("POST", "/control/v4/previews/results", cam, body.toString().encodeToByteArray())
        }
    }

    @Test fun aCameraReachedOverTheRealtimeLinkAnswersItsViewfinder() {
        run.enrolled()
        run.until { run.graph.rider.value != null }
        run.until(30_000) { run.graph.view.value.realtimeConnected }
        val mount = run.graph.existingMount()!!
        val cam = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        val rtm = Json.parseToJsonElement(run.send("POST", "/control/v4/rtm/token", cam, "{}".encodeToByteArray())).jsonObject
        val standIn = StandInCamera(rtm["appId"]!!.jsonPrimitive.content, rtm["token"]!!.jsonPrimitive.content)
        camera = standIn.client
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex-cam1", 1L)) }
        run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Offline (1)" in run.text() }
        run.click("Offline (1)")
        run.until { "Garage phone" in run.text() }
        run.click("Garage phone")
        // The lease granted, the viewfinder asks the camera over the realtime link whether it takes remote controls, then reads its settings.
        run.until(30_000) {
            grantPreviews(cam, mount.deviceId)
            standIn.asked.size >= 2
        }
        assertEquals(listOf("get", "get"), standIn.asked.take(2).map { it["kind"]!!.jsonPrimitive.content })
        assertEquals("ex-cam1", standIn.asked[0]["exchangeId"]!!.jsonPrimitive.content)
    }
}
