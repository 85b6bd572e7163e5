package video.pose.app.backup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.AudioTrackShortsShadow
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.SpeakingMember
import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey
import video.pose.app.chat.createChannel
import video.pose.app.refreshAccount
import video.pose.stubs.server.Run

/** Settings > Backup & import in the running app: a backup exported on one install, imported on a clean one, brings its run and talk back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class BackupAppTest {
    private var run = AppRun()
    private lateinit var activity: Activity

    @After fun stop() = run.stop()

    @Test fun aBackupExportedFromSettingsComesBackOnACleanInstall() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        run.until { talk.model.value.groups.any { it.selected } }
        talk.actions.sendText("see you at the gate")
        run.until { talk.scheduleRefresh(); talk.model.value.rows.any { it.text == "see you at the gate" } }
        // A run this phone rode, which the rider's album walk keeps.
        val mount = run.graph.existingMount()!!
        run.server.runs.all += Run(run.server, mount.deviceId, "s1", "r1", "recording").apply { cameras += mount.deviceId }
        run.call { run.graph.riderAlbum(run.graph.appScope)!!.refresh().join() }
        val dao = mount.db.albumDao()
        check(run.call { dao.walk(mount.deviceId)?.let { dao.run(mount.deviceId, it.applied, "s1", "r1") } } != null)

        home()
        openBackupPage()
        val saved = export()

        reinstall()
        run.enrolled()
        // A clean install: a new phone identity, no talk, no album.
        check(run.graph.existingMount()!!.deviceId != mount.deviceId)
        home()
        openBackupPage()
        import(saved)
        assertTrue(run.text().toString(), run.text().any { it.startsWith("1 videos · 1 Chat messages") })
        openImported()
        until { "Run" in run.text() }
        run.click("Chat")
        until { "see you at the gate" in run.text() }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun aBackupWithLocalVideosHoldsAKeptTakeWhichTheArchivePlayerOpensOnACleanInstall() {
        SpeakingMember.opusDecoder()
        // A take of cam1's run kept on this phone.
        run.riderRun(copied = true)
        home()
        openBackupPage()
        // Include local videos and audio is on.
        check("Includes only files saved on this phone" in run.text())
        val saved = export()

        reinstall()
        run.enrolled()
        home()
        openBackupPage()
        import(saved)
        assertTrue(run.text().toString(), run.text().any { "1 media files" in it })
        openImported()
        until { "Run" in run.text() }
        // The archive player plays the kept take from the backup: its transport is live.
        run.click("Run")
        val speed = { run.nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "1×" } } }
        until { speed()?.let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config
            .getOrNull(SemanticsProperties.Disabled) == null } == true }
        assertTrue(run.text().toString(), "Not included in the imported backup." !in run.text())
        // Another member's voice (6 s) in her channel joined here, playing by itself as it comes (listening, as by default),
        // mutes the backup's video as a call does; once it ends it sounds again.
        val cleo = SpeakingMember(run)
        val group = cleo.channelJoinedHere()
        check(!mutedForCall())
        cleo.speaks(group, chunks = 20)
        until { mutedForCall() }
        until { !mutedForCall() }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun aBackupWithLocalVideosHoldsTheMarksVoiceNotesWhichPlayFromItOnANewAccount() {
        SpeakingMember.opusCodecs()
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A take of cam1's run kept on this phone, opened in the player, where two marks are kept with a voice note each.
        run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        fun marks() = run.graph.albumParts!!.marks.marks.value[RunKey(rider, ClipKey("s1", "r1"))].orEmpty()
        val described = { run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { run.labelled("Add a description")?.config?.contains(SemanticsActions.SetText) == true }
        for (kept in 1..2) {
            run.click("Record")
            run.until { "● 0:01" in run.text() }
            run.click("Stop")
            run.until(20_000) { "Play voice note" in described() }
            run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
            run.until { marks().size == kept && "Play voice note" !in described() }
        }
        home()
        openBackupPage()
        check("Includes only files saved on this phone" in run.text())
        val saved = export()

        // A clean install signed in to a new account imports it (the take and the two notes' audio), and its Review lists
        // the two marks' voice notes, each of which plays to its end.
        reinstall()
        run.signedIn("bo@example.com")
        home()
        openBackupPage()
        import(saved)
        assertTrue(run.text().toString(), run.text().any { "3 media files" in it })
        openImported()
        until { run.text().count { it == "Voice note (mark)" } == 2 }
        val playing = run.graph.albumParts!!.annotationVoice.playing
        for (tap in listOf(run::click, run::clickLast)) {
            tap("Voice note (mark)")
            until { playing.value }
            until { !playing.value }
        }
        assertTrue(run.text().toString(), "This voice is not included in the backup." !in run.text())
    }

    /** Whether the player's Sound says it is muted for a call (or Talk). */
    private fun mutedForCall() = run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Sound") &&
        n.config.getOrNull(SemanticsProperties.StateDescription).orEmpty().endsWith(" · muted for call") }

    /** Export backup, and the file BackupShareProvider serves for the uri it shares, saved where the user saves it: outside the app's storage. */
    private fun export(): File {
        run.click("Export backup")
        // The share effect starts the chooser a main-looper task after the frame that shows the status; the shadow
        // hands back the last activity started (the first start's permission request, until then).
        until(30_000) { "Backup ready — choose where to save it" in run.text() && shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val saved = File.createTempFile("pose-backup", ".zip").apply { deleteOnExit() }
        File(run.graph.backupFiles.shareRoot, shared.lastPathSegment!!).copyTo(saved, overwrite = true)
        return saved
    }

    /** Import backup, [saved] picked: its preview. */
    private fun import(saved: File) {
        run.click("Import backup")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        until(30_000) { "Import preview" in run.text() }
    }

    /** The preview's Import, then the imported backup's archive opened from Imported backup. */
    private fun openImported() {
        run.click("Import")
        until(30_000) { "Import complete" in run.text() }
        run.click("Imported backup")
        until { run.text().any { it.startsWith("backup · ") } }
        run.click(run.text().first { it.startsWith("backup · ") })
    }

    /** The app started again, going on without an account where its sign-in gate asks. */
    private fun home() {
        activity = run.launch()
        until { "Media" in run.text() || "Continue without an account" in run.text() }
        if ("Media" !in run.text()) run.click("Continue without an account")
        until { "Media" in run.text() }
    }

    /** Devices tab, its Settings icon, then the Backup & import row. */
    private fun openBackupPage() {
        until { "Devices" in run.text() }
        run.click("Devices")
        val settings = { roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
            .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "Settings" in it } } }
        until { settings() != null }
        checkNotNull(settings()!!.config[SemanticsActions.OnClick].action).invoke()
        until { "Backup & import" in run.text() }
        run.click("Backup & import")
        until { "Export backup" in run.text() }
    }

    /** The app uninstalled and installed again: its data and its external files go, and a new process starts. */
    private fun reinstall() {
        run.stop()
        val app = run.app
        listOfNotNull(app.dataDir, app.getExternalFilesDir(null)).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        // The platform keeps each preference file's contents in a static cache by its path.
        Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache").apply { isAccessible = true }.set(null, null)
        run = AppRun()
        run.app.onCreate()
    }

    /** As HomeTabsTest steps the screens that animate without end (where idling the looper's clock never settles): a task at a time. */
    private fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun roots() =
        generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<ViewRootForTest>().toList()
}
