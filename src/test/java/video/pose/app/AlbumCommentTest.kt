package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.account.AccountState
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.chat.join
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.media.Fmp4
import kotlinx.serialization.json.JsonObject
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** A comment written in the player's Comments on a take of this phone's album, through AppGraph's comment store and marks' sync to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AlbumCommentTest {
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

    /** The signed-in rider's run r1 on cam1 (another account's camera), copied to this phone; answers the phone's and cam1's tokens. */
    private fun takeOnThisPhone(): Pair<String, String> {
        // A signed-in rider (comments are an account's), whose run r1 on the paired cam1 is copied to this phone as AlbumCopyTest does;
        // the two are paired on the server too (each side's proof), as pairing leaves them.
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
        upload(cam, "st1.1.2", Fmp4.part(2, 1, listOf(Fmp4.Sample(66_667, true, frame)), 100_000, 0, 90_000), init.codecString, 2, 6_000, 3_000)
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        call("PUT", "/media/v4/sync/pairings/cam1", me, """{"proof":"p1"}""".encodeToByteArray())
        call("PUT", "/media/v4/sync/pairings/${mount.deviceId}", cam, """{"proof":"p1"}""".encodeToByteArray())
        run.graph.albumParts!!.clips.download(ClipKey("s1", "r1"), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }

        return me!! to cam
    }

    /** Opens the player on the take from its card in the Media tab's album, and its Comments. */
    private fun openComments() {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Comments" in run.text() }
        run.click("Comments")
    }

    @Test fun aCommentSentFromThePlayerShowsInTheThreadAndReachesTheServerWithItsThreadPart() {
        takeOnThisPhone()
        // The player on the take, opened from its card in the Media tab's album (the server reports cam1's run recorded).
        openComments()
        run.until { "Write a comment" in run.text() }
        run.click("Write a comment")
        run.until { "Comment" in run.text() }
        // The composer's Comment field: the text field whose text turns its pill from Mark to Send.
        var field = 0
        do run.type("Hips up", field++) while (runCatching { run.until(3_000) { "Send" in run.text() } }.isFailure)
        run.click("Send")
        // The composer closes and the thread lists the comment.
        run.until { "Write a comment" in run.text() && "Hips up" in run.text() }

        // The marks' push carries the comment's thread part (its operation and anchor) to the server.
        // What the server keeps of each mark (its stand-in holds them privately): text and thread part.
        fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val stored = { (field(field(run.server, "notes")!!, "marks") as List<*>).map { m ->
            m!!.javaClass.getMethod("getText").invoke(m) to m.javaClass.getMethod("getThread").invoke(m) as JsonObject? } }
        run.until(30_000) { stored().isNotEmpty() }
        val (text, thread) = stored().single()
        assertEquals("Hips up", text)
        assertEquals("moment", thread?.get("anchorScope")?.jsonPrimitive?.content)
    }

    // A tall screen, so the thread's rows show under the player.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun anotherAccountsCommentOnTheTakeShowsInThePlayersThread() {
        val (_, cam) = takeOnThisPhone()
        val rider = run.graph.existingMount()!!.deviceId
        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        // The thread's lane: the channel open in talk, made by cam1's account, which this phone joins.
        val group = json(call("POST", "/media/v4/chat/groups", cam, """{"name":"Court 1","requestId":"g1"}""".encodeToByteArray()))["group"]!!
            .jsonPrimitive.content
        val code = json(call("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray()))["invite"]!!
            .jsonObject["code"]!!.jsonPrimitive.content
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        // cam1's account comments on the take through the server's API; the player's thread fetches it on the lane.
        call("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"Heels down"}]}""".encodeToByteArray())
        openComments()
        run.until(30_000) { "Heels down" in run.text() && "cam1" in run.text() }
        // This phone comments on the lane: once the server's thread holds it, the row settles and its author may edit it.
        run.click("Write a comment")
        var field = 0
        do run.type("Hips up", field++) while (runCatching { run.until(3_000) { "Send" in run.text() } }.isFailure)
        run.click("Send")
        run.until(30_000) { "Hips up" in run.text() && "Sending…" !in run.text() }
        val more = run.nodes().filter { "More" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val button = generateSequence(more.last()) { it.parent }.first { SemanticsActions.OnClick in it.config }
        checkNotNull(button.config[SemanticsActions.OnClick].action).invoke()
        run.until { "Edit" in run.text() }
    }
}
