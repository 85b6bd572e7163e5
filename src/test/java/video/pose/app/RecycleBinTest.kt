package video.pose.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import video.pose.app.album.ClipKey
import video.pose.core.interval.SessionIds

/** A run deleted from the Media tab goes to the recycle bin (Settings > Recycle bin), comes back on Restore, and leaves the album on Delete; one the server refuses stays, told by a notice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecycleBinTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aDeletedRunIsBinnedRestoredAndPurged() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        run.graph.appSettings.setGuestMode(true)
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.size == 1 }
        val clip = clips.clips.value.single()
        check(clip.title.isNotBlank())
        bin(clip.title)
        // The bin lists the run; chosen, Restore brings it back to the album.
        step { clips.clips.value.single().hidden }
        openBin()
        step { clip.title in run.text() }
        run.click(clip.title)
        tap("Restore")
        // Back in the album, it leaves the bin.
        step { !clips.clips.value.single().hidden && clip.title !in run.text() }
        // Deleted again, then deleted from the bin: it leaves the album.
        run.click("Back")
        step { "Recycle bin" in run.text() }
        run.click("Back")
        bin(clip.title)
        openBin()
        step { clip.title in run.text() }
        run.click(clip.title)
        tap("Delete")
        step { clips.clips.value.none { it.key == clip.key } }
    }

    /**
     * Two bin actions the server refuses each show their notice, and the take stays in the album: Delete for everyone on the
     * rider's own run while cam1 still records it, and on another member's run (cam1's own, filed in the channel both are in).
     */
    @Test fun binActionsTheServerRefusesShowTheirNotices() {
        val (me, cam) = run.riderRun(copied = true)
        val group = run.inCamChannel(cam)
        // cam1's interval for run s1/r1, published again: accepted, so it still records.
        run.send("PUT", "/control/v4/state/objects", cam, ("""{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r1"},"version":2,"content":""" +
            Json.encodeToString("""{"key":{"sessionId":"s1","runId":"r1"},"status":"ACCEPTED","runId":"r1","streamId":"st1"}""") + "}").encodeToByteArray())
        // cam1 rides a run of its own, its plan filed in the channel.
        val theirs = ClipKey(SessionIds.mint("cam1", ByteArray(SessionIds.NONCE_BYTES) { 7 }), "r2")
        val command = """{"issuerDeviceId":"cam1","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"${theirs.sessionId}","runId":"r2","commandId":"c-r2"}"""
        run.send("PUT", "/control/v4/commands", cam, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        val plan = URL(run.server.url + "/control/v4/state/objects").openConnection() as HttpURLConnection
        plan.requestMethod = "PUT"
        plan.setRequestProperty("Authorization", "Bearer $cam")
        plan.setRequestProperty("X-Pose-Run-Channel", group)
        plan.setRequestProperty("Content-Type", "application/json")
        plan.doOutput = true
        plan.outputStream.use {
            it.write(("""{"key":{"writerDeviceId":"cam1","kind":"rider_plan","objectId":""" +
                Json.encodeToString("""{"sessionId":"${theirs.sessionId}","runId":"r2"}""") + """},"version":1,"content":"{}"}""").encodeToByteArray())
        }
        check(plan.responseCode == 200) { plan.responseCode }
        // The Media tab's album walks the server's runs, which list cam1's run in the channel.
        step { "Media" in run.text() }
        run.click("Media")
        val clips = run.graph.albumParts!!.clips
        val end = System.currentTimeMillis() + 30_000
        var walked = System.currentTimeMillis()
        while (clips.clips.value.none { it.key == theirs }) {
            check(System.currentTimeMillis() < end) {
                "the album holds ${clips.clips.value.map { it.key }}; the server lists ${run.send("GET", "/media/v4/recordings/runs?limit=100", me)}"
            }
            // Opening the tab walks the runs once; a walk turned away (its lane busy in the whole suite) is walked again
            // when the user leaves the tab and comes back.
            if (System.currentTimeMillis() - walked > 8_000) {
                run.clickLast("Record")
                step { "Public" !in run.text() }
                run.clickLast("Media")
                step { "Public" in run.text() }
                walked = System.currentTimeMillis()
            }
            run.call { clips.reload() }
        }
        for ((key, notice) in listOf(ClipKey("s1", "r1") to "1 still recording or finishing, try again later", theirs to "1 could not be changed")) {
            val title = clips.clips.value.single { it.key == key }.title
            ask(title)
            step { ShadowToast.getTextOfLatestToast() == notice }
            // Refused, the take stays in the album.
            step { row(title) != null && !clips.clips.value.single { it.key == key }.hidden }
        }
    }

    /** Deletes the clip titled [title] from its row on the Media tab (a long press, then Delete for everyone): it leaves the list. */
    private fun bin(title: String) {
        ask(title)
        step { row(title) == null }
    }

    /** The Media tab's row of the clip titled [title]. */
    private fun row(title: String) =
        run.nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("$title · ") } }

    /** Asks to delete the clip titled [title] from its row on the Media tab: a long press, then Delete for everyone. */
    private fun ask(title: String) {
        step { "Media" in run.text() }
        run.click("Media")
        step { row(title) != null }
        val hold = generateSequence(row(title)) { it.parent }.first { SemanticsActions.OnLongClick in it.config }
        checkNotNull(hold.config[SemanticsActions.OnLongClick].action).invoke()
        step { "Delete for everyone" in run.text() }
        run.click("Delete for everyone")
    }

    /** Devices, its Settings icon, then Recycle bin. */
    private fun openBin() {
        step { "Devices" in run.text() }
        run.click("Devices")
        step { run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "Settings" in it } } }
        run.click("Settings")
        step { "Recycle bin" in run.text() }
        run.click("Recycle bin")
    }

    /** Taps [label] once its button is enabled. */
    private fun tap(label: String) {
        step {
            run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }?.let { SemanticsProperties.Disabled !in it.config } == true }
        }
        run.click(label)
    }

    /**
     * As [AppRun.until], turning the looper's due tasks ([AppRun.turnDue]): Settings animates without end, so idling the looper's
     * clock never settles, and a task at a time would leap its clock past the server calls' deadlines.
     */
    private fun step(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }
}
