package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import java.security.MessageDigest
import java.util.HexFormat
import androidx.compose.ui.semantics.SemanticsNode
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.core.media.Fmp4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.OfflineAlbumClips

/** Compare's panes (a take kept on this phone plays in its pane, from its copy) and its ⋮ Save and Send to Chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CompareSaveTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aComparedTakeKeptOnThisPhonePlaysInItsPane() {
        // cam1's run r1 is copied to this phone; its run r2 only the server knows.
        val (me, _) = run.riderRun(copied = true)
        val mount = run.graph.existingMount()!!
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r2","commandId":"c2"}"""
        run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        val end = System.currentTimeMillis() + 30_000
        while (!clips.clips.value.map { it.key.runId }.containsAll(listOf("r1", "r2"))) {
            check(System.currentTimeMillis() < end) { "the album holds ${clips.clips.value.map { it.key.runId }}" }
            run.call { clips.reload() }
        }
        // The player on r1, its Compare with r2 picked in the chooser.
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Compare" in run.text() }
        run.click("Compare")
        run.turning { "Review" in run.text() }
        val row = run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-1" }
        checkNotNull(row.config[SemanticsActions.OnClick].action).invoke()
        run.turning { "Selected" in run.text() }
        val node = run.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Compare" } }
        checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
        run.turning { "r1 · r2" in run.text() && "Preparing" !in run.text() }
        // r1's pane plays its copy; r2's, whose take is not on this phone, is not available.
        assertEquals(run.text().toString(), 1, run.text().count { it == "Not available" })
    }

    /** Taps the control showing [label] in the topmost window (a menu or dialog over the compare screen). */
    private fun clickTop(label: String) {
        val node = run.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        checkNotNull(clickable(node).config[SemanticsActions.OnClick].action).invoke()
    }

    private fun clickable(node: SemanticsNode) = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }

    /** Whether the control showing [label] in the topmost window is enabled. */
    private fun enabled(label: String) = run.nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        ?.let { SemanticsProperties.Disabled !in clickable(it).config } == true

    /** Opens the compare screen's ⋮ menu (its header's rightmost button). */
    private fun more() {
        val button = run.nodes().filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.top < 300f }.maxBy { it.boundsInRoot.right }
        checkNotNull(button.config[SemanticsActions.OnClick].action).invoke()
    }

    /** cam1 uploads a take of its run [runId] (stream [stream]) as AppRun.cameraRun does for r1, and it is copied to this phone. */
    private fun copiedTake(me: String, cam: String, runId: String, stream: String) {
        val mount = run.graph.existingMount()!!
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"$runId","commandId":"c$runId"}"""
        run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        run.send("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"$runId"},"version":1,"content":${Json.encodeToString("""{"runId":"$runId","streamId":"$stream"}""")}}""".encodeToByteArray())
        fun upload(id: String, bytes: ByteArray, codecs: String, seq: Long?, start: Long = 0, duration: Long = 0) {
            val sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
            val timing = if (seq == null) """"kind":"INIT"""" else
                """"kind":"PART","partSequence":"$seq","decodeStartTicks":$start,"durationTicks":$duration,"independent":true"""
            run.send("PUT", "/media/v4/originals/$id", cam, ("""{"descriptor":{"assetId":"$id","streamId":"$stream","trackId":1,"trackKind":"VIDEO",""" +
                """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""").encodeToByteArray())
            run.send("PUT", "/media/v4/pose/cam1/$stream/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4"), cam, bytes, json = false)
            run.send("POST", "/media/v4/originals/$id/verify", cam, ByteArray(0))
        }
        // A whole SPS (baseline, 64x64), which the player's extractor parses.
        val sps = byteArrayOf(0x67, 0x42, 0xc0.toByte(), 0x0a, 0xf4.toByte(), 0x21, 0x32)
        val init = Fmp4.avcInit(sps, byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        val frame = ByteArray(12) { 1 }
        upload("$stream.1.init", init.bytes, init.codecString, null)
        upload("$stream.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)), 66_667, 0, 90_000),
            init.codecString, 1, 0, 6_000)
        run.graph.albumParts!!.clips.download(ClipKey("s1", runId), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", runId, "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
    }

    @Test fun aComparisonIsSavedFromCompareAndSentToTheChannel() {
        // cam1's runs r2 and r3 are both copied to this phone, which has cam1's channel open in Talk.
        val (me, cam) = run.riderRun(copied = true)
        copiedTake(me, cam, "r2", "st2")
        copiedTake(me, cam, "r3", "st3")
        run.inCamChannel(cam)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        val end = System.currentTimeMillis() + 30_000
        while (!clips.clips.value.map { it.key.runId }.containsAll(listOf("r1", "r2", "r3"))) {
            check(System.currentTimeMillis() < end) { "the album holds ${clips.clips.value.map { it.key.runId }}" }
            run.call { clips.reload() }
        }
        // The player on the newest take, r3; Compare with r2, the chooser's second row after r1.
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Compare" in run.text() }
        run.click("Compare")
        run.turning { "Review" in run.text() }
        val row = run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-2" }
        checkNotNull(row.config[SemanticsActions.OnClick].action).invoke()
        run.turning { "Selected" in run.text() }
        clickTop("Compare")
        run.turning { "r3 · r2" in run.text() && "Preparing" !in run.text() }
        assertEquals(run.text().toString(), 0, run.text().count { it == "Not available" })

        // ⋮ Save, enabled once both panes are ready, opens the save dialog; its Save keeps the comparison, pushed to the
        // account at the server.
        more()
        run.turning { enabled("Save") }
        clickTop("Save")
        run.turning { "Save comparison" in run.text() && enabled("Save") }
        run.click("Save")
        run.until(30_000) { run.call { run.graph.savedComparisons()!!.load() }.singleOrNull()?.pending == false }

        // ⋮ Send to Chat saves it again and sends it to the channel open in Talk, where it shows in the conversation.
        more()
        run.turning { enabled("Send to Chat") }
        clickTop("Send to Chat")
        run.turning { "Send" in run.text() && enabled("Send") }
        run.click("Send")
        val talk = run.graph.chat.value!!.openTalk()
        run.until(45_000) { talk.scheduleRefresh(); talk.model.value.rows.any { it.comparison?.title == "r3 · r2" } }
    }
}
