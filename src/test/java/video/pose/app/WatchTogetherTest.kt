package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import kotlinx.serialization.json.JsonNull
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRole
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.join
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.media.Fmp4
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** Watch together as AppGraph creates the room, in the channel open in talk, with another member driven by server calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class WatchTogetherTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun other(method: String, path: String, body: String?, token: String?): String {
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    private fun upload(cam: String, id: String, bytes: ByteArray, codecs: String, seq: Long?, start: Long = 0, duration: Long = 0) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
        val timing = if (seq == null) """"kind":"INIT"""" else
            """"kind":"PART","partSequence":"$seq","decodeStartTicks":$start,"durationTicks":$duration,"independent":true"""
        other("PUT", "/originals/$id", """{"descriptor":{"assetId":"$id","streamId":"st1","trackId":1,"trackKind":"VIDEO",""" +
            """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""", cam)
        val c = URL(run.server.url + "/media/v4/pose/cam1/st1/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4")).openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer $cam")
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.doOutput = true
        c.outputStream.use { it.write(bytes) }
        c.inputStream.use { it.readBytes() }
        other("POST", "/originals/$id/verify", "", cam)
    }

    /** Bob's channel Court 1, joined and open in talk; answers the channel and Bob's token. */
    private fun inBobsChannel(): Pair<String, String> {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content

        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        return group to token
    }

    @Test fun aRoomStartedHereIsLedByThisPhoneUntilAnotherMemberTakesItOver() {
        val bob = "dev_" + "b2".repeat(16)
        val (group, token) = inBobsChannel()

        run.until { run.graph.albumParts != null }
        val room = run.graph.albumParts!!.watch
        assertTrue(run.call { room.start() })
        run.until { room.view.value.presenting }
        val session = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        assertEquals(run.graph.existingMount()!!.deviceId, session["leader"]!!.jsonPrimitive.content)

        val id = session["id"]!!.jsonPrimitive.content
        other("POST", "/recordings/watch/$id/claim", """{"v":"watch-v3","expectedPresenterEpoch":${session["presenterEpoch"]!!.jsonPrimitive.content}}""", token)
        run.until { room.view.value.let { it.role == WatchRole.FOLLOWER && it.leader == bob } }
    }

    /** The player on a take of this phone's album starts watching together with the take as the room's scene, and Stop presenting ends the room. */
    @Test fun thePlayerStartsAndStopsWatchingTogetherOnItsTake() {
        val (group, token) = inBobsChannel()
        // Run r1 of the paired cam1, copied to this phone as AlbumCopyTest does.
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential
        val cam = other("POST", "/devices", """{"owner":"cam1","publicKeySpki":"spki-cam1"}""", null).json()["token"]!!.jsonPrimitive.content
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        URL(run.server.url + "/control/v4/commands").openConnection().let { it as HttpURLConnection }.run {
            requestMethod = "PUT"; setRequestProperty("Authorization", "Bearer $me"); doOutput = true
            outputStream.use { it.write("""{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray()) }
            inputStream.use { it.readBytes() }
        }
        URL(run.server.url + "/control/v4/state/objects").openConnection().let { it as HttpURLConnection }.run {
            requestMethod = "PUT"; setRequestProperty("Authorization", "Bearer $cam"); doOutput = true
            outputStream.use { it.write(("""{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r1"},"version":1,"content":""" +
                Json.encodeToString("""{"runId":"r1","streamId":"st1"}""") + "}").encodeToByteArray()) }
            inputStream.use { it.readBytes() }
        }
        val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        val frame = ByteArray(12) { 1 }
        upload(cam, "st1.1.init", init.bytes, init.codecString, null)
        upload(cam, "st1.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)), 66_667, 0, 90_000),
            init.codecString, 1, 0, 6_000)
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        val clips = run.graph.albumParts!!.clips
        clips.download(ClipKey("s1", "r1"), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        run.until { clips.clips.value.any { it.key == ClipKey("s1", "r1") } }

        // Frames come as the looper's clock is idled, not at once: the sign-in gate animates without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
        run.graph.chat.value!!.openTalk().actions.openRun(ChatEnvelope.Run("s1", "r1", "cam1"))
        run.until { "Watch together" in run.text() }
        run.click("Watch together")
        run.until { "Watching together" in run.text() && "Stop presenting" in run.text() }
        // The room Bob sees is led by this phone and shows the take at cam1's stream.
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"].let { it is JsonObject && "\"r1\"" in it.toString() } }
        val session = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        assertEquals(mount.deviceId, session["leader"]!!.jsonPrimitive.content)
        assertTrue("st1" in session.toString())

        run.click("Stop presenting")
        run.until { "Watch together" in run.text() }
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"] is JsonNull }
    }
}
