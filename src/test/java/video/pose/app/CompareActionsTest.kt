package video.pose.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.account.AccountSession
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.CropRect
import video.pose.app.album.TrimKey
import video.pose.app.media.playback.PlayerSound
import video.pose.app.album.OfflineAlbumClips

/**
 * Compare's ⋮ Save and Send to Chat, a compared take that isn't on this phone fetched from its pane's Download, the panes'
 * frames and sound, and a group that fails.
 */
// A phone-sized screen, on which the chooser's sheet is not the compact one.
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CompareActionsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aTakeFetchedFromItsPaneIsComparedSavedAndSentToTheChannel() {
        // The rider's run r1 kept on this phone, and cam1's run r2 (on the stream it uploaded for r1) known to the
        // server only.
        val (me, cam) = run.riderRun(copied = true, decodable = true)
        val mount = run.graph.existingMount()!!
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r2","commandId":"c2"}"""
        run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        run.send("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r2"},"version":1,"content":${Json.encodeToString("""{"runId":"r2","streamId":"st1"}""")}}""".encodeToByteArray())
        compare { clips -> clips.map { it.key.runId }.containsAll(listOf("r1", "r2")) }

        // r2's pane offers Download; tapped, the take is copied to this phone (the copy worker's slice, as the system
        // runs it) and the pane plays it beside r1's.
        run.turning { "Download" in run.text() }
        run.click("Download")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r2", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        run.turning { "Download" !in run.text() && enabled("Play") }
        check(run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r2", "cam1") }?.state == "OFFLINE")

        // With cam1's channel open in Talk, ⋮ Save, enabled once both panes are ready, opens the save dialog; its Save
        // keeps the comparison under the title typed, pushed to the server.
        run.inCamChannel(cam)
        more()
        run.turning { enabled("Save") }
        run.clickLast("Save")
        run.turning { "Save comparison" in run.text() && "Send to Chat" !in run.text() }
        run.type("Two takes")
        run.turning { run.draft() == "Two takes" }
        inDialog("Save")
        val store = run.graph.savedComparisons()!!
        run.until(30_000) { run.call { store.load() }.singleOrNull()?.let { it.title == "Two takes" && !it.pending } == true }

        // ⋮ Send to Chat saves it again and sends it to the channel open in Talk: its card shows in the Chat tab's
        // conversation.
        more()
        run.turning { enabled("Send to Chat") }
        run.clickLast("Send to Chat")
        run.turning { "Send" in run.text() && enabled("Send") }
        inDialog("Send")
        run.turning { "Send" !in run.text() }
        // What the send answered shows over Compare, and goes after a while.
        run.turning { "Sent to Court 1" in run.text() }
        run.turning { "Sent to Court 1" !in run.text() }
        // With the server out of reach the send is still taken: it waits in this phone's outbox (the server isn't asked),
        // so it answers as before.
        run.server.down()
        more()
        run.turning { enabled("Send to Chat") }
        run.clickLast("Send to Chat")
        run.turning { "Send" in run.text() && enabled("Send") }
        inDialog("Send")
        run.turning { "Sent to Court 1" in run.text() || "Could not send" in run.text() }
        check("Sent to Court 1" in run.text()) { run.text() }
        // A process started with the server out of reach has no authenticated principal (the account keeps it in memory
        // only, asked of the server at a playback opportunity): a comparison made then is kept on this phone, but its send
        // can't be signed, and says so.
        @Suppress("UNCHECKED_CAST")
        (AccountSession::class.java.getDeclaredField("_authenticatedPrincipal").apply { isAccessible = true }
            .get(run.graph.account) as MutableStateFlow<Any?>).value = null
        run.click("Back")
        run.turning { "Compare" in run.text() && "Run" in run.text() }
        run.click("Compare")
        pickOther()
        run.turning { "Run · Run" in run.text() && enabled("Play") }
        more()
        run.turning { enabled("Send to Chat") }
        run.clickLast("Send to Chat")
        run.turning { "Send" in run.text() }
        run.type("Kept here")
        run.turning { run.draft() == "Kept here" && enabled("Send") }
        inDialog("Send")
        run.turning { "Could not send" in run.text() }
        run.server.up()
        run.click("Back")
        run.turning { "Compare" in run.text() }
        run.click("Back")
        run.until { "Chat" in run.text() }
        run.clickLast("Chat")
        val talk = run.graph.chat.value!!.openTalk()
        run.until(45_000) { talk.scheduleRefresh(); "Two takes" in run.text() && "Public" !in run.text() }
    }

    @Test fun unlinkedAPanePlaysAloneAndLinkingAgainKeepsTheFramesOnShowAsOneMoment() {
        // cam1's and cam2's takes of run r1, side by side, linked, with no offset between them.
        run.riderRun(copied = true, decodable = true)
        run.cameraRun(true, "cam2", decodable = true)
        compare { clips -> clips.any { it.key.runId == "r1" && it.angles.size == 2 } }
        run.turning { enabled("Play") }
        check(run.text().none { it.endsWith(" s") })
        // Linked off: each pane plays alone; the second one's own play runs it to its end.
        run.click("Linked")
        run.turning { described("Play 2") }
        run.click("Play 2")
        run.turning { described("Pause 2") }
        run.turning { described("Play 2") }
        // Linked on again: the frames on show are one moment, so the second pane keeps its lead over the first.
        run.click("Linked")
        run.turning { !described("Play 2") && run.text().any { it.startsWith("+") && it.endsWith(" s") } }
    }

    @Test fun takesOfDifferentFramesShowSoInTheirPanes() {
        // cam1's take of run r1 kept turned a quarter, cam2's cropped to its middle quarter, as the player's Crop keeps them.
        run.riderRun(copied = true, decodable = true)
        run.cameraRun(true, "cam2", decodable = true)
        val trims = run.graph.clipTrims()
        run.call { trims.setFrame(TrimKey(ClipKey("s1", "r1"), "cam1"), ClipFrame(1, null)) }
        run.call { trims.setFrame(TrimKey(ClipKey("s1", "r1"), "cam2"), ClipFrame(0, CropRect(250, 250, 500, 500))) }
        compare { clips -> clips.any { it.key.runId == "r1" && it.angles.size == 2 } }
        // The first pane's picture stands turned (its top edge runs down the screen); the second's is its crop grown
        // to fill the pane (wider than the pane it is laid out in).
        run.turning {
            run.layOut()
            val (turned, cropped) = run.nodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-pane-picture" }
                .map { it.layoutInfo.coordinates }.sortedBy { it.localToRoot(Offset(it.size.width / 2f, 0f)).x }
                .takeIf { it.size == 2 } ?: return@turning false
            val edge = turned.localToRoot(Offset(turned.size.width.toFloat(), 0f)) - turned.localToRoot(Offset.Zero)
            val width = cropped.localToRoot(Offset(cropped.size.width.toFloat(), 0f)).x - cropped.localToRoot(Offset.Zero).x
            abs(edge.x) < 1f && abs(edge.y) > 1f && width > cropped.size.width * 1.5f
        }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun comparesSoundFollowsTalkAndTheSoundSetting() {
        SpeakingMember.opusDecoder()
        run.riderRun(copied = true, decodable = true)
        run.cameraRun(true, "cam2", decodable = true)
        // Another member's channel joined and its conversation opened on the Chat tab, listening (as it is by default).
        val cleo = SpeakingMember(run)
        val group = cleo.channelJoinedHere()
        run.click("Chat")
        run.until { "\u25cf Listening" in run.text() }
        // Listening alone leaves the panes sounding.
        compare { clips -> clips.any { it.key.runId == "r1" && it.angles.size == 2 } }
        run.turning { enabled("Play") && loudest() > 0f }
        // Her voice (6 s), playing by itself as it comes, mutes them; once it ends they sound again.
        cleo.speaks(group, chunks = 20)
        run.turning { loudest() == 0f }
        run.turning { loudest() > 0f }
        // The player's Sound turned off (as its sound button keeps it) mutes them too.
        val sound = PlayerSound.of(run.app)
        sound.save(sound.setting.value.copy(muted = true))
        run.turning { loudest() == 0f }
    }

    @Test fun aGroupThatFailsSaysWhyInWords() {
        // cam1's and cam2's takes of run r1, whose streams a player stops at (their SPS cut short): the group fails, and
        // says so in words, not the player's code.
        run.riderRun(copied = true)
        run.cameraRun(true, "cam2")
        compare { clips -> clips.any { it.key.runId == "r1" && it.angles.size == 2 } }
        run.turning { "This comparison cannot play here." in run.text() }
        check(run.text().none { it.startsWith("a pane stopped") })
    }

    /** The loudest of the panes' players (the focused one sounds, the others are silent). */
    private fun loudest(): Float = run.roots.flatMap { players(it.view) }.maxOfOrNull { it.volume } ?: -1f

    private fun players(view: View): List<Player> = (view as? PlayerView)?.player?.let(::listOf)
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { players(g.getChildAt(it)) } }.orEmpty()

    private fun described(label: String) = run.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) }

    /**
     * The player on r1, opened from its tile in the Media tab's review once the album holds what [held] wants; its Compare
     * with the chooser's other row picked (the open take is locked in first), opened side by side.
     */
    private fun compare(held: (List<Clip>) -> Boolean) {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        val end = System.currentTimeMillis() + 30_000
        while (!held(clips.clips.value)) {
            check(System.currentTimeMillis() < end) { "the album holds ${clips.clips.value.map { it.key.runId to it.angles.size }}" }
            run.call { clips.reload() }
        }
        // The review's tile of the take kept here is the one showing its length.
        run.until { "0:00" in run.text() }
        val tile = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "0:00" } }
        checkNotNull(clickable(tile).config[SemanticsActions.OnClick].action).invoke()
        // The player's Compare opens the chooser once the take is loaded (its title shown).
        run.until { "Compare" in run.text() && "Run" in run.text() }
        run.click("Compare")
        run.turning { run.layOut(); "Review" in run.text() }
        pickOther()
        // Each pane is named by its take's title.
        run.turning { "Run · Run" in run.text() && "Preparing" !in run.text() }
    }

    /** In the chooser, picks the row after the open take's (its rows are laid out as the sheet opens: r2's follows r1's), and compares. */
    private fun pickOther() {
        val row = { run.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-1" } }
        run.turning { run.layOut(); row() != null }
        checkNotNull(row()!!.config[SemanticsActions.OnClick].action).invoke()
        run.turning { "Selected" in run.text() }
        run.clickLast("Compare")
    }

    private fun clickable(node: SemanticsNode) = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }

    /** Whether the control showing [label] in the topmost window is enabled. */
    private fun enabled(label: String) = run.nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        ?.let { SemanticsProperties.Disabled !in clickable(it).config } == true

    /**
     * Taps [label] in the save dialog (the window holding the title field): the ⋮ menu, when its item is tapped while it
     * still opens, shows again over the dialog as it closes, its own Save last on screen.
     */
    private fun inDialog(label: String) {
        val dialog = run.roots.filter { it.view.isAttachedToWindow }.map { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
            .first { nodes -> nodes.any { SemanticsProperties.EditableText in it.config } }
        val node = dialog.last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        checkNotNull(clickable(node).config[SemanticsActions.OnClick].action).invoke()
    }

    /** Opens the compare screen's ⋮ menu (its header's rightmost button). */
    private fun more() {
        val button = run.nodes().filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.top < 300f }.maxBy { it.boundsInRoot.right }
        checkNotNull(button.config[SemanticsActions.OnClick].action).invoke()
    }
}
