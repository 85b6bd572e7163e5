package video.pose.app

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ClipKey
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunKey
import video.pose.app.album.confirmedMarksOwner
import video.pose.app.chat.TalkOpus

/**
 * The clip player's marks: one's text edited and another removed from its edit sheet (a long press on its row); a mark
 * kept with a voice note recorded in the Mark row, which plays from its sheet (the server out of reach); a level line
 * drawn on the paused frame.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class, AudioTrackShortsShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerMarksTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun openTake() {
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { run.labelled("Add a description")?.config?.contains(SemanticsActions.SetText) == true }
    }

    private fun addMark(words: String) {
        run.labelled("Add a description")!!.config[SemanticsActions.SetText].action!!(AnnotatedString(words))
        run.until { run.labelled("Add mark")?.let { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config } == true }
        run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
        run.until { words in run.text() }
    }

    private fun described(): List<String> = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    @Test fun aMarkEditedAndAnotherRemovedAreKeptOnReopenAndOnTheServer() {
        val (me, _) = run.riderRun(copied = true)
        fun marks() = run.send("GET", "/media/v4/recordings/marks?after=0", me)
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        addMark("Heels down")
        addMark("Chin up")
        run.until(30_000) { "Heels down" in marks() && "Chin up" in marks() }

        run.hold("Heels down")
        run.until { "Edit mark" in run.text() }
        // The dialog's field, holding the mark's text.
        run.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Heels down" }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("Heels deep"))
        run.click("Save")
        run.until { "Edit mark" !in run.text() && "Heels deep" in run.text() }
        run.hold("Chin up")
        run.until { "Edit mark" in run.text() }
        run.click("Remove")
        run.until { "Edit mark" !in run.text() && "Chin up" !in run.text() }
        run.until(30_000) { marks().let { """"text":"Heels deep"""" in it && "Chin up" !in it && """"deleted":true""" in it } }

        run.click("Back")
        openTake()
        run.until { "Heels deep" in run.text() && "Chin up" !in run.text() && "Heels down" !in run.text() }
    }

    @Test fun aVoiceNoteRecordedInTheMarkRowIsKeptAndSentAsAMarkAndPlaysFromItsSheetWithItsWords() {
        SpeakingMember.opusCodecs()
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (me, _) = run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()

        // The Mark row's mic records until Stop, a second in; the note then shows as a voice note, kept as a mark of its own.
        run.click("Record")
        run.until { "● 0:01" in run.text() }
        run.click("Stop")
        run.until(20_000) { "Play voice note" in described() }
        run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
        run.until { run.graph.albumParts!!.marks.marks.value[RunKey(rider, ClipKey("s1", "r1"))].orEmpty().isNotEmpty() && "Play voice note" !in described() }

        // The mark keeps the note: its Opus file (OpusHead, then whole 20 ms packets) under annotation-audio.
        val mark = run.graph.albumParts!!.marks.marks.value[RunKey(rider, ClipKey("s1", "r1"))]!!.single()
        val audio = mark.audio!!
        val kept = File(File(run.app.filesDir, "annotation-audio"), audio.stem).readBytes()
        assertEquals(audio.bytes, kept.size.toLong())
        assertArrayEquals(TalkOpus.opusHead(312), kept.copyOf(19))
        assertEquals(312, audio.preSkipSamples)
        // Each packet (its two-byte length, then the host encoder's two bytes) holds 20 ms.
        check(kept.size > 19 && audio.durationMs == (kept.size - 19) / 4 * 20L) { audio }
        // The server holds the mark with its note (none, answered 404, until the upload lands), and hands back the very bytes.
        run.until(30_000) {
            Base64.getEncoder().encodeToString(kept) in runCatching { run.send("GET",
                "/media/v4/recordings/marks/audio?riderId=$rider&sessionId=s1&runId=r1&markId=${mark.id}", me) }.getOrDefault("")
        }

        // This phone takes the server's confirmation of the mark (its confirmed copy).
        val mount = run.graph.existingMount()!!
        run.until(30_000) { run.call { mount.db.runMarkDao().mark(confirmedMarksOwner(rider), rider, "s1", "r1", mark.id) } != null }

        // Its row shows the note's length; a long press opens its sheet (which draws frames without end), with the note's
        // words as the server transcribes them, whose play button plays the note to its end from this phone, the server
        // out of reach.
        run.hold("0:01")
        run.turning { "Play voice note" in described() && "Remove" in run.text() }
        run.turning { "Recorded audio: ${"%.1f".format(audio.durationMs / 1000.0)} s, ${audio.bytes} bytes." in run.text() }
        run.server.down()
        run.click("Play voice note")
        run.turning { "Stop voice note" in described() }
        run.turning { "Play voice note" in described() }
    }

    @Test fun aLevelLineDrawnOnThePausedFrameIsKeptOnReopenAndOnTheServer() {
        val (me, _) = run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        run.until { "Media" in run.text() }
        run.click("Media")
        openTake()
        run.click("Draw")
        run.until { "Level" in described() }
        run.click("Level")
        run.until { run.nodes().any { "Level" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() &&
            it.config.getOrNull(SemanticsProperties.Selected) == true } }

        // A drag across the picture, rising to the right, lays a level line through its two ends.
        val root = run.roots.first { r -> r.view.isAttachedToWindow && r.semanticsOwner.getAllSemanticsNodes(false)
            .any { it.config.getOrNull(SemanticsProperties.TestTag) == "clip-stage" } }
        val stage = root.semanticsOwner.getAllSemanticsNodes(false).first { it.config.getOrNull(SemanticsProperties.TestTag) == "clip-stage" }.boundsInRoot
        val at = SystemClock.uptimeMillis()
        (0..10).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            root.view.dispatchTouchEvent(MotionEvent.obtain(at, at + i * 16L, action,
                stage.left + stage.width * (0.2f + 0.06f * i), stage.top + stage.height * (0.6f - 0.02f * i), 0))
        }
        run.until { "Drawing on this frame" in described() }
        run.click("DONE")

        // Kept as the mark's drawing: one level line, rising as drawn.
        run.until { run.graph.albumParts!!.marks.marks.value[RunKey(rider, ClipKey("s1", "r1"))].orEmpty().isNotEmpty() }
        val level = run.graph.albumParts!!.marks.marks.value[RunKey(rider, ClipKey("s1", "r1"))]!!.single().drawing!!.shapes.single()
        check(level is MarkDrawing.Shape.TiltedLevel && level.x1 < level.x2 && level.y1 > level.y2) { level }
        run.until(30_000) { """"drawing":${MarkDrawing(listOf(level)).encode()}""" in run.send("GET", "/media/v4/recordings/marks?after=0", me) }

        run.click("Back")
        openTake()
        run.until { "Drawing" in run.text() && "Drawing on this frame" in described() }
    }
}
