package video.pose.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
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
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.album.TrimKey

/** The clip player's frame tools: a take's frame flipped and cropped from the ⋮ menu, kept in the album's trims, and undone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerFrameTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private val key = TrimKey(ClipKey("s1", "r1"), "cam1")

    private fun openTake() {
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "More" in run.text() }
    }

    private fun picture() = run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "clip-stage-picture" }

    /** Whether the stage shows its picture mirrored: the picture's left edge lands right of its right edge. */
    private fun mirrored(): Boolean {
        val at = picture().layoutInfo.coordinates
        return at.localToRoot(Offset.Zero).x > at.localToRoot(Offset(at.size.width.toFloat(), 0f)).x
    }

    /**
     * The picture angle sheet (the frame editor's fine angle) straightens the camera's picture of the take: each step is
     * kept in the take's frame at once, and the stage turns the picture by it.
     */
    @Test fun aPictureAngleSetInThePlayerIsKeptInTheTakesFrame() {
        run.riderRun(copied = true)
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        run.click("More")
        run.until { "Crop" in run.text() }
        run.click("Crop")
        run.until { run.nodes().any { "Fine angle" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Fine angle")
        // The sheet asks for frames as it opens (turning runs the looper a task at a time).
        run.turning { "Picture angle" in run.text() && "0°" in run.text() }
        run.click("Angle +1°")
        run.turning { run.graph.clipTrims().trims.value[key]?.frame?.angle == 1 && "1°" in run.text() }
        // The picture's top edge is no longer level (once laid out, which turning leaves to the draw).
        run.turning {
            run.layOut()
            val at = picture().layoutInfo.coordinates
            at.localToRoot(Offset.Zero).y != at.localToRoot(Offset(at.size.width.toFloat(), 0f)).y
        }
    }

    @Test fun aCropUndoneFromThePlayersToolsRestoresTheFrameHereAndOnTheServer() {
        val (me, _) = run.riderRun(copied = true)
        // The take's frame as the server holds it (its clip metadata item), as JSON.
        fun served() = Json.parseToJsonElement(run.send("GET", "/media/v4/recordings/metadata?after=0", me)).jsonObject["items"]!!.jsonArray
            .map { it.jsonObject }.lastOrNull { it["item"]?.jsonPrimitive?.content == "frame:cam1" }?.get("value")?.toString()
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        run.click("More")
        run.until { "Crop" in run.text() }
        run.click("Crop")
        run.until { "1:1" in run.text() }
        run.click("1:1")
        run.click("Done")
        run.until(30_000) { run.graph.clipTrims().trims.value[key]?.frame?.crop != null && served()?.contains("\"crop\":[") == true }
        // The tools' Undo puts the frame back as it was, here and on the server.
        run.click("More")
        run.until { "Undo" in run.text() }
        run.click("Undo")
        // What the undo says (a conflict or a failure would say so instead).
        var said: String? = null
        run.until { run.text().firstOrNull { it == "Video frame change undone" || it.startsWith("Can") || it.startsWith("Could not") }?.let { said = it }; said != null }
        check(said == "Video frame change undone") { said.toString() }
        run.until(30_000) { run.graph.clipTrims().trims.value[key]?.frame?.crop == null && served()?.contains("\"crop\":[") == false }
    }

    /** Whether the stage shows its picture turned: the picture's top edge no longer level (once laid out). */
    private fun turned(): Boolean {
        val at = picture().layoutInfo.coordinates
        return at.localToRoot(Offset.Zero).y != at.localToRoot(Offset(at.size.width.toFloat(), 0f)).y
    }

    /** cam1 (its token [cam]) films run [runId] of session s1 on its own stream, uploads its take and it is copied here, as [AppRun.cameraRun] does r1. */
    private fun laterTake(cam: String, runId: String) {
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential!!
        val stream = "st1-$runId"
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"$runId","commandId":"c-cam1-$runId"}"""
        run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        run.send("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"$runId"},"version":1,"content":${Json.encodeToString("""{"runId":"$runId","streamId":"$stream"}""")}}""".encodeToByteArray())
        run.uploadTake(cam, "cam1", stream, false)
        run.graph.albumParts!!.clips.download(ClipKey("s1", runId), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", runId, "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
    }

    /**
     * A take turned a quarter in the player's frame editor (Crop, Rotate 90°, Done) turns its camera: the camera's two takes filmed
     * after it open turned the same way, and the camera's rotation reaches the server as the account's item.
     */
    @Test fun aTakeTurnedInThePlayerTurnsItsCamerasNextTwoTakesAndTheServerHasIt() {
        val (me, cam) = run.riderRun(copied = true)
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        run.click("More")
        run.until { "Crop" in run.text() }
        run.click("Crop")
        run.until { run.nodes().any { "Rotate 90°" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Rotate 90°")
        run.click("Done")
        run.until { run.graph.clipTrims().trims.value[key]?.frame?.rotation == 1 && turned() }
        run.click("Back")
        // cam1 films two more runs, whose takes reach the album; each opens turned.
        laterTake(cam, "r2")
        laterTake(cam, "r3")
        // The review lists them under their start; each opens turned.
        run.until(30_000) { run.text().count { it.startsWith("Run · ") } == 2 }
        for (index in 0 until 2) {
            val tile = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Run · ") } }[index]
            checkNotNull(generateSequence(tile) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
            run.until { "More" in run.text() }
            run.until { turned() }
            run.click("Back")
            run.until { run.text().count { it.startsWith("Run · ") } == 2 }
        }
        run.until(30_000) {
            """"item":"rotate:cam1","value":{"rotation":1,""" in run.send("GET", "/media/v4/recordings/metadata?after=0", me)
        }
    }

    @Test fun aFrameFlippedAndCroppedInThePlayerIsKeptAndShownWhenTheTakeIsOpenedAgain() {
        run.riderRun(copied = true)
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        assertTrue(!mirrored())
        run.click("More")
        run.until { "Flip" in run.text() }
        run.click("Flip")
        run.until { run.graph.clipTrims().trims.value[key]?.frame?.flipH == true && mirrored() }
        run.click("More")
        run.until { "Crop" in run.text() }
        run.click("Crop")
        run.until { "1:1" in run.text() }
        run.click("1:1")
        run.click("Done")
        run.until { run.graph.clipTrims().trims.value[key]?.frame?.crop != null && "1:1" !in run.text() }
        val kept = run.graph.clipTrims().trims.value[key]!!.frame!!
        assertTrue(kept.flipH)
        // A square of the stage's 16:9 picture, centred.
        assertEquals(1000, kept.crop!!.heightK)
        assertEquals(562, kept.crop!!.widthK)
        run.click("Back")
        openTake()
        run.until { mirrored() }
    }
}
