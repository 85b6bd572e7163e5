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
import kotlinx.serialization.json.jsonArray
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
 * The remote viewfinder over the realtime link (the RTM stand-in), both ways. A paired camera phone reached only over
 * the internet: the Devices tab opens its viewfinder, whose preview lease the camera grants through the server, and
 * whose controls ask the camera over RTM whether it takes them and read its settings. The test is that camera (cam1),
 * answering the server's preview commands and the viewfinder exchange on its own RTM client. Zoom, Centre and
 * Lock-focus show only over a live picture, which Robolectric never renders (no surface, no decoded frame), so no
 * zoom is sent here. And this phone as the camera answers a paired rider's read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemoteViewfinderRealtimeTest {
    private val run = AppRun()
    private val phones = mutableListOf<RtmClient>()

    @After fun stop() {
        phones.forEach { it.release() }
        run.stop()
    }

    /** A phone on the RTM stand-in as [userId]: it keeps the viewfinder messages it hears and sends what [answer] makes of each. */
    private inner class RtmPhone(appId: String, userId: String, token: String, val answer: (JsonObject) -> JsonObject? = { null }) : RtmEventListener {
        val heard = CopyOnWriteArrayList<JsonObject>()
        val client: RtmClient = RtmClient.create(RtmConfig.Builder(appId, userId).eventListener(this).build())

        init {
            client.login(token, callback)
            phones += client
        }

        override fun onMessageEvent(event: MessageEvent) {
            val wire = runCatching { Json.parseToJsonElement(event.message!!.data as String).jsonObject }.getOrNull() ?: return
            if (wire["protocol"]?.jsonPrimitive?.content != "camera-viewfinder-v1") return
            heard += wire
            answer(wire)?.let { send(event.publisherId, it) }
        }

        fun send(to: String, wire: JsonObject) {
            val options = PublishOptions().apply {
                setChannelType(RtmConstants.RtmChannelType.USER)
                setCustomType("pose.video/v3")
            }
            client.publish(to, wire.toString(), options, callback)
        }
    }

    /** cam1's answer to a get: it takes remote controls, and these are its settings. */
    private val cameraAnswer: (JsonObject) -> JsonObject = { wire ->
        val applied = CameraSettingsApplied(zoom = 1f, zoomMin = 1f, zoomMax = 4f, focusLock = false, focusState = "AUTO")
        buildJsonObject {
            put("protocol", "camera-viewfinder-v1")
            put("kind", "reply")
            put("requestId", wire["requestId"]!!.jsonPrimitive.content)
            put("exchangeId", wire["exchangeId"]!!.jsonPrimitive.content)
            put("result", buildJsonObject {
                put("supported", true)
                put("applied", Json.encodeToJsonElement(CameraSettingsApplied.serializer(), applied))
            })
        }
    }

    /** A device the server knows as [owner]: its token, and the RTM app id and token the server grants it. */
    private fun device(owner: String): Triple<String, String, String> {
        val token = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"$owner","publicKeySpki":"spki-$owner"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        val rtm = Json.parseToJsonElement(run.send("POST", "/control/v4/rtm/token", token, "{}".encodeToByteArray())).jsonObject
        return Triple(token, rtm["appId"]!!.jsonPrimitive.content, rtm["token"]!!.jsonPrimitive.content)
    }

    private val callback = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {}
        override fun onFailure(errorInfo: ErrorInfo?) {}
    }

    /** cam1 answers the preview commands the server holds for it: each open is granted as a live lease to its viewer. */
    private fun grantPreviews(cam: String, viewer: String) {
        val pending = Json.parseToJsonElement(run.send("GET", "/control/v4/previews/pending", cam)).jsonObject["entries"]!!.jsonArray
        for (entry in pending) {
            val proof = entry.jsonObject["proof"]!!.jsonObject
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
        val (cam, appId, rtm) = device("cam1")
        val standIn = RtmPhone(appId, "cam1", rtm, cameraAnswer)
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
            standIn.heard.size >= 2
        }
        assertEquals(listOf("get", "get"), standIn.heard.take(2).map { it["kind"]!!.jsonPrimitive.content })
        assertEquals("ex-cam1", standIn.heard[0]["exchangeId"]!!.jsonPrimitive.content)
    }

    /** This phone as the camera: a paired rider's viewfinder read over the realtime link is answered (Robolectric's camera is not open). */
    @Test fun thisPhoneAsTheCameraAnswersARidersViewfinderOverTheRealtimeLink() {
        run.enrolled()
        run.until(30_000) { run.graph.view.value.realtimeConnected }
        val mount = run.graph.existingMount()!!
        val (_, appId, rtm) = device("rider1")
        val rider = RtmPhone(appId, "rider1", rtm)
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("rider1", "spki", "ltk", "android", "Bike phone", "ex-rider1", 1L)) }
        rider.send(mount.deviceId, buildJsonObject {
            put("protocol", "camera-viewfinder-v1")
            put("kind", "get")
            put("requestId", "vf1")
            put("exchangeId", "ex-rider1")
        })
        run.until { rider.heard.isNotEmpty() }
        val reply = rider.heard[0]
        assertEquals("vf1", reply["requestId"]!!.jsonPrimitive.content)
        assertEquals("camera_not_open", reply["result"]!!.jsonObject["failure"]!!.jsonPrimitive.content)
    }
}
