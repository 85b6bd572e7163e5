package video.pose.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.media.playback.PlayerSound

/**
 * The clip player's playback sheet: its speed, its captions row asking for a take's captions, its volume (silent while Talk
 * plays a voice), and the camera of a take from two.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlaybackSheetTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun described() = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** As [AppRun.turning], laying the screen out as a frame would (the sheet animates without end). */
    private fun step(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()} ${described()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }

    /** Opens the take's player from the Media tab's album, then its playback sheet. */
    private fun openSheet() {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Playback" in run.text() }
        run.click("Playback")
        step { "Speed 2×" in described() }
    }

    @Test fun theSheetChangesTheSpeedAndAsksForTheTakesCaptions() {
        run.riderRun(copied = true)
        openSheet()
        // The captions row tells what the captions controller answers for the take: the replacement server holds none
        // for its verified stream until asked; asked, it transcribes it, and its caption shows over the player.
        step { "Captions" in run.text() && "Not generated" in run.text() }
        run.click("Captions")
        step { run.text().any { it.startsWith("Recording from ") } }
        run.click("Playback")
        step { "Speed 2×" in described() && "Original" in run.text() }
        run.click("Speed 2×")
        step { run.nodes().any { "Speed 2×" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && it.config.getOrNull(SemanticsProperties.Selected) == true } }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun theTakeSoundsAtTheSheetsVolumeAndGoesSilentWhileAnotherMembersVoicePlays() {
        SpeakingMember.opusDecoder()
        run.riderRun(copied = true, decodable = true)
        // Another member's channel joined and its conversation opened on the Chat tab, listening (as it is by default).
        val cleo = SpeakingMember(run)
        val group = cleo.channelJoinedHere()
        run.click("Chat")
        run.until { "\u25cf Listening" in run.text() }
        // The sheet's Volume slid to 60 %: the take sounds at that level, listening as it is.
        openSheet()
        run.nodes().first { "Volume" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.config[SemanticsActions.SetProgress].action!!(0.6f)
        step { volume() == PlayerSound.level(0.6f) }
        // Her voice (6 s), playing by itself as it comes, silences it; once it ends the take sounds again at the level.
        cleo.speaks(group, chunks = 20)
        step { volume() == 0f }
        step { volume() == PlayerSound.level(0.6f) }
    }

    /** The take's player's volume. */
    private fun volume(): Float? = run.roots.firstNotNullOfOrNull { player(it.view) }?.volume

    private fun player(view: View): Player? = (view as? PlayerView)?.player
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { player(g.getChildAt(it)) } }

    @Test fun theSheetPlaysATakeFromTwoCamerasOnTheOtherCamera() {
        run.riderRun(copied = true)
        run.cameraRun(true, "cam2")
        openSheet()
        // The camera row names the camera on show; opened, it lists both, and the other one reopens the take on it.
        step { run.text().any { it.endsWith(" of 2") } }
        val label = run.text().first { it.endsWith(" of 2") }
        val before = run.text().toSet()
        run.click(label)
        step { run.text().any { it !in before && it != label.substringBefore(" · ") } }
        val other = run.text().first { it !in before && it != label.substringBefore(" · ") }
        run.click(other)
        step { "Playback" in run.text() && run.text().none { it == label } }
        if (run.text().none { it.startsWith("$other · ") }) run.click("Playback")
        step { "$other · 2 of 2" in run.text() || "$other · 1 of 2" in run.text() }
    }
}
