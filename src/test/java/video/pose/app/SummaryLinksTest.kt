package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.UUID
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import video.pose.app.album.ClipKey
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.ui.media.MediaNav

/** A day summary's links from the Summary tab: a take on this phone opens in the player, a public video in the public library. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class SummaryLinksTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    /** Taps the row whose text holds [part] (a summary point, with its link chip's label). */
    private fun clickHolding(part: String) {
        val node = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { part in it.text } }
        checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
    }

    /**
     * The rider's take s1/r1, copied to this phone; in cam1's channel, open on this phone, cam1 shares it between two
     * messages. Answers the take's title.
     */
    private fun sharedTake(): String {
        val (_, cam) = run.riderRun(copied = true)
        val clips = run.graph.albumParts!!.clips.clips
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") } }
        val group = run.inCamChannel(cam)
        fun envelope(kind: String, body: String) = """{"envelope":{"id":"${UUID.randomUUID()}","group":"$group","kind":"$kind",$body},"sig":"s"}"""
        run.send("POST", "/media/v4/chat/messages", cam, ("""{"messages":[${envelope("text", "\"text\":\"Warm-up at nine\"")},""" +
            """${envelope("run", "\"run\":{\"sessionId\":\"s1\",\"runId\":\"r1\",\"cameraId\":\"cam1\"}")},""" +
            """${envelope("text", "\"text\":\"Match at noon\"")}]}""").encodeToByteArray())
        return clips.value.single { it.key == ClipKey("s1", "r1") }.title
    }

    @Test fun aSummarysRunLinkOpensTheTakeAndItsDemoLinkThePublicLibrary() {
        // The shared take, also published to the public library as "Warm-up demo".
        val title = sharedTake()
        val mount = run.graph.existingMount()!!
        run.call { run.graph.demoFromRun().publish(DemoRunSource(mount.deviceId, "s1", "r1", "cam1"), "Warm-up demo") }
        run.call { run.graph.library().sync() }

        // The Summary tab's summary of the day: the shared take's point carries its title, and opens it in the player.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Summary" in run.text() }
        run.click("Summary")
        run.until { "Generate" in run.text() }
        run.click("Generate")
        run.until { run.text().any { "(run)" in it && it.endsWith(title) } }
        clickHolding("(run)")
        run.until { "Share & export" in run.text() }

        // Back on the summary, the published video's point (its chip titled once the public library has loaded) opens the
        // public library, which lists it.
        run.click("Back")
        run.until { run.text().any { "published Warm-up demo" in it && it.endsWith("Public · Warm-up demo") } }
        clickHolding("published Warm-up demo")
        run.until { MediaNav.inPublic && "Public" in run.text() && "Warm-up demo" in run.text() }
    }

    @Test fun aBinnedTakesLinkSaysItIsDeletedAndOpensItAgainOnceRestored() {
        val title = sharedTake()
        val clips = run.graph.albumParts!!.clips.clips
        ShadowChoreographer.setPaused(true)
        run.launch()
        // Media: the take's long press, Delete for everyone; it leaves the album for the recycle bin, deleted.
        run.until { "Media" in run.text() }
        run.clickLast("Media")
        run.until { run.text().any { it.startsWith("$title · ") } }
        run.hold(run.text().first { it.startsWith("$title · ") })
        run.until { "Delete for everyone" in run.text() }
        run.click("Delete for everyone")
        run.until { clips.value.single { it.key == ClipKey("s1", "r1") }.deletedAtMs != null }

        // The summary's point to it says it is deleted, and opens nothing.
        run.click("Summary")
        run.until { "Generate" in run.text() }
        run.click("Generate")
        run.until { run.text().any { "(run)" in it } }
        clickHolding("(run)")
        run.until { ShadowToast.getTextOfLatestToast() == "Recording deleted" }

        // Settings > Recycle bin, Restore: the point opens the take again.
        run.click("Devices")
        run.until { run.nodes().any { "Settings" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Settings")
        run.until { "Recycle bin" in run.text() }
        run.click("Recycle bin")
        run.until { title in run.text() }
        run.click(title)
        run.until { run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Restore" } &&
            SemanticsProperties.Disabled !in generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config } }
        run.click("Restore")
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") && !it.hidden && it.deletedAtMs == null } }
        run.click("Back")
        run.until { "Recycle bin" in run.text() }
        run.click("Back")
        run.until { "Summary" in run.text() }
        run.click("Summary")
        run.until { run.text().any { "(run)" in it } }
        clickHolding("(run)")
        run.until { "Share & export" in run.text() }
    }

    @Test fun aTakeRestoredAfterTheAlbumReadItsRunsAgainShowsAndOpensFromItsLinkWithoutMediaOpenedAgain() {
        val title = sharedTake()
        val clips = run.graph.albumParts!!.clips.clips
        val mount = run.graph.existingMount()!!
        ShadowChoreographer.setPaused(true)
        run.launch()
        // Media: the take's long press, Delete for everyone; it leaves the album for the recycle bin.
        run.until { "Media" in run.text() }
        run.clickLast("Media")
        run.until { run.text().any { it.startsWith("$title · ") } }
        run.hold(run.text().first { it.startsWith("$title · ") })
        run.until { "Delete for everyone" in run.text() }
        run.click("Delete for everyone")
        run.until { clips.value.single { it.key == ClipKey("s1", "r1") }.deletedAtMs != null }
        // Media opened again reads the server's runs, which no longer list it.
        run.click("Summary")
        run.until { "Generate" in run.text() }
        run.clickLast("Media")
        run.until { run.call { mount.db.albumDao().let { dao -> dao.walk(mount.deviceId)?.let { dao.run(mount.deviceId, it.applied, "s1", "r1") } } } == null }

        // Settings > Recycle bin, Restore: without Media opened again, the take is back in the album and its point opens it.
        run.click("Devices")
        run.until { run.nodes().any { "Settings" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Settings")
        run.until { "Recycle bin" in run.text() }
        run.click("Recycle bin")
        run.until { title in run.text() }
        run.click(title)
        run.until { run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Restore" } &&
            SemanticsProperties.Disabled !in generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config } }
        run.click("Restore")
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") && !it.hidden && it.deletedAtMs == null } }
        run.click("Back")
        run.until { "Recycle bin" in run.text() }
        run.click("Back")
        run.until { "Summary" in run.text() }
        run.click("Summary")
        run.until { "Generate" in run.text() }
        run.click("Generate")
        run.until { run.text().any { "(run)" in it } }
        clickHolding("(run)")
        run.until { "Share & export" in run.text() }
    }
}
