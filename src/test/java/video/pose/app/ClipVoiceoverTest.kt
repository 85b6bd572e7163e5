package video.pose.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.account.AccountState
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.ui.album.ClipPlayerScreen
import video.pose.core.media.Fmp4

/** A voice-over made over a take of this phone's album reaches it through the voice-overs' sync and shows in the player. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ClipVoiceoverTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun call(method: String, path: String, token: String?, body: ByteArray?, json: Boolean = true): String {
        val c = URL(run.server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (json) "application/json" else "application/octet-stream")
            c.outputStream.use { it.write(body) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun upload(cam: String, id: String, bytes: ByteArray, codecs: String, seq: Long?, start: Long = 0, duration: Long = 0) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
        val timing = if (seq == null) """"kind":"INIT"""" else
            """"kind":"PART","partSequence":"$seq","decodeStartTicks":$start,"durationTicks":$duration,"independent":true"""
        call("PUT", "/media/v4/originals/$id", cam, ("""{"descriptor":{"assetId":"$id","streamId":"st1","trackId":1,"trackKind":"VIDEO",""" +
            """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""").encodeToByteArray())
        call("PUT", "/media/v4/pose/cam1/st1/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4"), cam, bytes, json = false)
        call("POST", "/media/v4/originals/$id/verify", cam, ByteArray(0))
    }

    @Test fun aVoiceoverOnTheServerShowsOnTheTakeInThePlayer() {
        // A signed-in rider whose run r1 on the paired cam1 is copied to this phone, as AlbumCommentTest sets it up.
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.type("ann@example.com")
        run.click("Send code")
        run.until { "Change email" in run.text() }
        run.type(run.server.lastCode("ann@example.com")!!)
        run.click("Sign in")
        run.until { run.graph.account.state.value is AccountState.Bound }
        run.call { run.graph.opportunitySecond() }
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential
        val cam = Json.parseToJsonElement(call("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        call("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        call("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r1"},"version":1,"content":${Json.encodeToString("""{"runId":"r1","streamId":"st1"}""")}}""".encodeToByteArray())
        val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        val frame = ByteArray(12) { 1 }
        upload(cam, "st1.1.init", init.bytes, init.codecString, null)
        upload(cam, "st1.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)), 66_667, 0, 90_000),
            init.codecString, 1, 0, 6_000)
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        run.graph.albumParts!!.clips.download(ClipKey("s1", "r1"), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }

        // A voice-over over the take made on cam1 (1 s, the clip playing from its start) waits on the server.
        val audio = ByteArray(2_000) { (it % 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(audio).toHexString()
        val id = "vo1"
        val c = URL(run.server.url + "/media/v4/recordings/voiceovers/part?rider=${mount.deviceId}&session=s1&run=r1&id=$id&idx=0")
            .openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer $cam")
        c.setRequestProperty("X-Part-SHA256", sha)
        c.doOutput = true
        c.outputStream.use { it.write(audio) }
        c.inputStream.use { it.readBytes() }
        call("POST", "/media/v4/recordings/voiceovers", cam, ("""{"v":"run-voiceovers-v1","ops":[{"id":"$id","riderId":"${mount.deviceId}",""" +
            """"sessionId":"s1","runId":"r1","cameraId":"cam1","durationMs":1000,"audio":{"bytes":${audio.size},"sha256":"$sha","parts":1},""" +
            """"timeline":{"v":1,"d":1000,"e":[[0,"at","cam1","st1",0,1,1],[1000,"end"]]}}]}""").encodeToByteArray())
        val parts = run.graph.albumParts!!
        parts.voiceoversSync.poke()

        // The player on the take, joined as PoseRoot joins it, lists the pulled voice-over as a chip under the take
        // (its 1 s duration), beside the control that records one.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ClipPlayerScreen(parts.clips, ClipKey("s1", "r1"), "cam1", rider = mount.deviceId, marks = parts.marks,
                trims = run.graph.clipTrims(), onBack = {}, voiceovers = parts.voiceovers, voiceoverSession = parts.voiceoverSession)
        }
        run.until(30_000) { "\uD83C\uDF99 0:01" in run.text() && "Voice-over" in run.text() }

        // Tapping the chip fetches its timeline and audio and plays it: the play strip shows, not "Voice-over unavailable".
        run.click("\uD83C\uDF99 0:01")
        run.until(30_000) { run.text().any { it.startsWith("Voice-over \u00b7") } || "Voice-over unavailable" in run.text() }
        assertFalse("Voice-over unavailable" in run.text())
    }
}
