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

/** Compare's panes: a take kept on this phone plays in its pane, from its copy. */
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
}
