package video.pose.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.album.ClipKey

/** The clip player's share sheet: the take sent to the channel open in Talk, and its marks as CSV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerShareTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** The take r1 (cam1's, copied here) opened in the player from the Media tab's album. */
    private fun openTake() {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { run.labelled("Add a description")?.config?.contains(SemanticsActions.SetText) == true && "Share & export" in run.text() }
    }

    @Test fun theTakeIsSentToTheChannelOpenInTalkAndShowsAsItsRunCard() {
        val (_, cam) = run.riderRun(copied = true)
        run.inCamChannel(cam)
        val title = run.graph.albumParts!!.clips.clips.let { clips ->
            run.until { clips.value.any { it.key == ClipKey("s1", "r1") } }
            clips.value.single { it.key == ClipKey("s1", "r1") }.title
        }
        openTake()
        run.click("Share & export")
        run.turning { "Send to Chat" in run.text() }
        run.click("Send to Chat")
        run.turning { "Sent" in run.text() }
        run.click("Back")
        step { "Chat" in run.text() }
        run.click("Chat")
        step { "Court 1" in run.text() && title in run.text() }
    }

    @Test fun aCancelledOriginalsDownloadIsRemoved() {
        // The copy page's bar runs without end: frames come as the looper's clock is idled.
        ShadowChoreographer.setPaused(true)
        // cam1's take, paired here, not copied: the player opened on it asks for its copy.
        val (me, cam) = run.riderRun()
        run.uploaded(me, cam, "cam1", decodable = false)
        val mount = run.graph.existingMount()!!
        fun copy() = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") }
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until(30_000) { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Share & export" in run.text() && copy()?.state == "QUEUED" }
        val asked = copy()!!.queuedAt
        // Share video waits for the original, and the wait is tapped away.
        run.click("Share & export")
        run.turning { "Share video" in run.text() }
        run.click("Share video")
        run.turning { "Downloading the original\u2026 \u00b7 tap to cancel" in run.text() }
        run.click("Downloading the original\u2026 \u00b7 tap to cancel")
        // The download asked for is removed (the player, still open, may ask for a new one).
        run.turning { copy()!!.let { it.state == "NONE" || it.queuedAt != asked } }
    }

    /** As [AppRun.turning], laying the screen out as a frame would (the conversation composes its rows as laid out). */
    private fun step(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }

    @Test fun theTakesMarksAreSharedAsCsv() {
        run.riderRun(copied = true)
        openTake()
        run.labelled("Add a description")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Heels down, chin up"))
        run.until { run.labelled("Add mark")?.let { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config } == true }
        run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
        run.until { "Heels down, chin up" in run.text() }

        run.click("Share & export")
        // The sheet asks for frames without end, so the looper is turned a task at a time from here on.
        run.turning { "Comments CSV" in run.text() }
        run.click("Comments CSV")
        var chooser: Intent? = null
        run.turning { shadowOf(run.app).nextStartedActivity?.also { chooser = it } != null }
        @Suppress("DEPRECATION")
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", shared.type)
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val rows = run.app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }.split("\r\n")
        assertEquals("time,frame,text,author,drawing", rows[0])
        assertEquals("00:00.000,,\"Heels down, chin up\",Me,no", rows[1])
    }
}
