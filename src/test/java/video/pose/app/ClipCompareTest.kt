package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.OfflineAlbumClips

/** The player's Compare: the open take and another of the album, picked in the chooser, side by side on the compare screen. */
// A phone-sized screen, on which the chooser's sheet is not the compact one.
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ClipCompareTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** Taps the control showing [label] in the topmost window (the chooser's sheet over the player). */
    private fun clickTop(label: String) {
        val node = run.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
    }

    @Test fun twoTakesPickedFromThePlayersCompareOpenSideBySide() {
        // A signed-in rider whose run r1 on the paired cam1 is copied to this phone, and a second run r2 of cam1 that the
        // server knows.
        val (me, _) = run.riderRun(copied = true)
        val mount = run.graph.existingMount()!!
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r2","commandId":"c2"}"""
        run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())

        // The player on r1, opened from its card in the Media tab's album (whose walk of the server's runs the album's
        // takes are read from); Compare opens the chooser with r1 locked in.
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        val end = System.currentTimeMillis() + 30_000
        while (!clips.clips.value.map { it.key.runId }.containsAll(listOf("r1", "r2"))) {
            check(System.currentTimeMillis() < end) { "the album holds ${clips.clips.value.map { it.key.runId to it.angles.size }}" }
            run.call { clips.reload() }
        }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        // The player's Compare opens the chooser once the take is loaded (its title shown).
        run.until { "Compare" in run.text() && "Run" in run.text() }
        run.click("Compare")
        run.turning { "Review" in run.text() && run.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-1" } }
        // r2's row follows the locked r1 in Review; picking it makes two, and Compare opens them side by side.
        val row = run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-1" }
        checkNotNull(row.config[SemanticsActions.OnClick].action).invoke()
        run.turning { "Selected" in run.text() }
        clickTop("Compare")
        // Each pane is named by its take's title.
        run.turning { "Run · Run" in run.text() && "Preparing" !in run.text() }
        // r1's pane plays its copy (CompareResolver); r2's, whose take is not on this phone, offers its Download.
        assertEquals(run.text().toString(), listOf(0, 1), listOf("Not available", "Download").map { label -> run.text().count { it == label } })

        // Back returns to the player.
        run.click("Back")
        run.turning { "Compare" in run.text() && "Run · Run" !in run.text() }
    }
}
