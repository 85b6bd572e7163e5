package video.pose.app.ui

import android.graphics.SurfaceTexture
import android.os.BatteryManager
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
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
 * answering the server's preview commands and the viewfinder exchange on its own RTM client, and sending its preview
 * to the server, which the viewfinder plays. Zoom shows once a frame is on the picture. And this phone as the camera
 * answers a paired rider's read.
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
        // The host's decoder goes with the test; ExoPlayer's list of them is kept for the process.
        MediaCodecUtil.clearDecoderInfoCache()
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

    /** The previews cam1 was asked to open. */
    private val opened = CopyOnWriteArrayList<OpenPreview>()

    /** cam1 answers the preview commands the server holds for it: each open is granted as a live lease to its viewer. */
    private fun grantPreviews(cam: String, viewer: String) {
        val pending = Json.parseToJsonElement(run.send("GET", "/control/v4/previews/pending", cam)).jsonObject["entries"]!!.jsonArray
        for (entry in pending) {
            val proof = entry.jsonObject["proof"]!!.jsonObject
            val command = PreviewCommandWire.decode(proof["canonicalCommand"]!!.jsonPrimitive.content)
            if (command is OpenPreview) opened += command
            val reply = PreviewCommandReply(command.commandId, command.previewId, true, null,
                PreviewControlState(command.sessionId, command.previewId, "cam1", viewer, 1L, if (command is OpenPreview) "LIVE" else "CLOSED"))
            val body = buildJsonObject {
                put("proof", proof)
                put("reply", PreviewControlWire.encodeReply(reply).toString())
            }
            run.send("POST", "/control/v4/previews/results", cam, body.toString().encodeToByteArray())
        }
    }

    @Test fun aCameraReachedOverTheRealtimeLinkShowsItsPreviewAndZooms() {
        // The host's AVC decoder hands each sample on as a frame (ExoPlayer may have listed the host's decoders before).
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(false)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = AVCProfileBaseline; level = AVCLevel31 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        MediaCodecUtil.clearDecoderInfoCache()
        run.enrolled()
        run.until { run.graph.rider.value != null }
        run.until(30_000) { run.graph.view.value.realtimeConnected }
        val mount = run.graph.existingMount()!!
        val (cam, appId, rtm) = device("cam1")
        val standIn = RtmPhone(appId, "cam1", rtm, cameraAnswer)
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex-cam1", 1L)) }
        // Paired as the server knows it too.
        run.send("PUT", "/media/v4/sync/pairings/cam1", mount.namespace.records.value!!.credential, """{"proof":"p1"}""".encodeToByteArray())
        run.send("PUT", "/media/v4/sync/pairings/${mount.deviceId}", cam, """{"proof":"p1"}""".encodeToByteArray())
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
        // cam1 sends the preview to the server: its stream, named for the lease, and a take on it.
        val preview = opened.last()
        run.send("PUT", "/control/v4/state/objects", cam, ("""{"key":{"writerDeviceId":"cam1","kind":"preview","objectId":"${preview.previewId}"},""" +
            """"version":1,"content":${Json.encodeToString("""{"previewId":"${preview.previewId}","streamId":"stp"}""")}}""").encodeToByteArray())
        run.uploadTake(cam, "cam1", "stp", decodable = true)
        // The host gives the picture's SurfaceView its surface.
        run.until(30_000) { surfaceView() != null }
        val view = surfaceView()!!
        val surface = Surface(SurfaceTexture(1))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface }
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        // With a frame on it the picture is live, and its zoom goes to the camera over the realtime link.
        run.until(30_000) { "2×" in run.text() }
        run.click("2×")
        run.until { standIn.heard.any { it["kind"]!!.jsonPrimitive.content == "set" } }
        val set = standIn.heard.first { it["kind"]!!.jsonPrimitive.content == "set" }
        assertEquals("2.0", set["settings"]!!.jsonObject["zoom"]!!.jsonPrimitive.content)
    }

    /** The SurfaceView the viewfinder's picture is on, once shown. */
    private fun surfaceView(): SurfaceView? {
        fun all(view: View): Sequence<View> = sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap(::all) ?: emptySequence())
        return run.roots.asSequence().flatMap { all(it.view) }.filterIsInstance<SurfaceView>().firstOrNull()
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

    @Test fun thisPhoneAsTheCameraSendsItsBatteryWhichAPairedRiderReadsOverTheInternet() {
        shadowOf(run.app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        run.enrolled()
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential!!
        // rider1, paired with this phone on the server, reads its battery there.
        val (rider, _, _) = device("rider1")
        run.send("PUT", "/media/v4/sync/pairings/rider1", me, """{"proof":"p1"}""".encodeToByteArray())
        run.send("PUT", "/media/v4/sync/pairings/${mount.deviceId}", rider, """{"proof":"p1"}""".encodeToByteArray())
        val read = { Json.parseToJsonElement(run.send("GET", "/control/v4/camera-telemetry/v1?cameraId=${mount.deviceId}", rider)).jsonObject }
        run.until(30_000) { read()["batteryPercent"]?.jsonPrimitive?.content == "64" }
    }
}
