package video.pose.app.ui.album

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.captions.CaptionStatus
import video.pose.app.captions.CaptionVideo
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.ui.PhoneNames
import video.pose.core.media.Fmp4

/** The Media tab's album over the server's run list: both runs of two paired cameras show, and tapping one opens the player on it. */
@RunWith(RobolectricTestRunner::class)
// A tall screen: the Media tab shows the Public cell and the album's own clips above the rider's album.
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RiderAlbumTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun call(method: String, path: String, token: String?, body: String, bytes: ByteArray = body.encodeToByteArray()): String {
        val c = URL(run.server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.doOutput = true
        c.setRequestProperty("Content-Type", if (body.isEmpty()) "application/octet-stream" else "application/json")
        c.outputStream.use { it.write(bytes) }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** [cam]'s verified original [id] on its stream (an init when [seq] is null, else one part of one frame). */
    private fun upload(token: String, cam: String, id: String, bytes: ByteArray, codecs: String, seq: Long?) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
        val timing = if (seq == null) """"kind":"INIT"""" else """"kind":"PART","partSequence":"$seq","decodeStartTicks":0,"durationTicks":3000,"independent":true"""
        call("PUT", "/media/v4/originals/$id", token, """{"descriptor":{"assetId":"$id","streamId":"st-$cam","trackId":1,"trackKind":"VIDEO",""" +
            """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""")
        call("PUT", "/media/v4/pose/$cam/st-$cam/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4"), token, "", bytes)
        call("POST", "/media/v4/originals/$id/verify", token, "", ByteArray(0))
    }

    @Test fun theAlbumListsBothRunsAndATapOpensThePlayerOnIt() {
        run.enrolled()
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential
        for ((cam, runId) in listOf("cam1" to "r1", "cam2" to "r2")) {
            // A camera paired with this rider (on the phone and, by both proofs, on the server) records the rider's run
            // on its stream and uploads one verified video part of it.
            val token = Json.parseToJsonElement(call("POST", "/media/v4/devices", null, """{"owner":"$cam","publicKeySpki":"k"}"""))
                .jsonObject["token"]!!.jsonPrimitive.content
            run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow(cam, "spki", "ltk", "android", cam, "ex-$cam", 1L)) }
            call("PUT", "/media/v4/sync/pairings/$cam", me, """{"proof":"p-$cam"}""")
            call("PUT", "/media/v4/sync/pairings/${mount.deviceId}", token, """{"proof":"p-$cam"}""")
            val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"$cam","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"$runId","commandId":"c-$runId"}"""
            call("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""")
            call("PUT", "/control/v4/state/objects", token, """{"key":{"writerDeviceId":"$cam","kind":"interval","objectId":"$runId"},"version":1,""" +
                """"content":${Json.encodeToString("""{"runId":"$runId","streamId":"st-$cam"}""")}}""")
            val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
            upload(token, cam, "st-$cam.1.init", init.bytes, init.codecString, null)
            upload(token, cam, "st-$cam.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, ByteArray(12) { 1 })), 33_333, 0, 90_000), init.codecString, 1)
        }

        // r2 is copied to this phone, so its player names the take (r1's would only say it isn't here yet).
        run.graph.albumParts!!.clips.download(ClipKey("s1", "r2"), "cam2")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r2", "cam2") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }

        // The server holds a take's captions once asked for: they are asked for r2, so its caption shows in the player.
        val asked = run.graph.videoCaptions.newController()
        asked.start(CaptionVideo.Run("cam2", mount.deviceId, "s1", "r2"), null)
        asked.generate()
        run.until { asked.state.value.answer?.captions?.singleOrNull()?.status == CaptionStatus.READY }
        asked.stop()

        run.until { "Media" in run.text() }
        run.click("Media")
        val cards = listOf("cam1", "cam2").map { PhoneNames.of(it) + " · Recorded" }
        run.until { cards.all { it in run.text() } }
        run.click(cards[1])
        run.until { run.text().any { it.startsWith("Recording from cam2:") } }
    }
}
