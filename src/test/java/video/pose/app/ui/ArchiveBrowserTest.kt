/*
 * Drives the running app under Robolectric to the imported-backup browser and checks what it opens
 * from an archive. Each test first writes an archived record into the backup files under namespace
 * ns (the chat test also writes a small PNG). It then commits one archive row and its entry rows
 * through BackupArchiveStore. Only after that does it call openBrowser, so the browser starts on
 * an archive already committed. Every wait goes through until, which pumps the main looper and
 * lays out attached roots, failing after its timeout with the texts on screen.
 */
package video.pose.app.ui

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.backup.BackupArchiveRow
import video.pose.app.backup.BackupArchiveStore
import video.pose.app.backup.BackupContentJson
import video.pose.app.backup.BackupEntryRow
import video.pose.app.backup.ReviewAngleContent
import video.pose.app.backup.ReviewClipContent
import video.pose.app.backup.TalkAssetContent
import video.pose.app.backup.TalkMessageContent

/** Settings > Backup > Imported backup in the running app: what the browser opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ArchiveBrowserTest {
    private val run = AppRun()
    /**
     * Namespace shared by the files, the archive row and every entry row; the chat asset refers to
     * the picture as "$ns:pic-1", beside the entry id pic-1.
     */
    private val ns = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @After fun stop() = run.stop()

    /** A Chat message's archived picture opens over the browser. */
    @Test fun anArchivedPictureOpensFromTheBrowsersChat() {
        run.enrolled()
        val files = run.graph.backupFiles
        val picture = files.mediaFile(ns, "media/pic-1.png")!!.apply { parentFile!!.mkdirs() }
        // An 8×8 bitmap compressed to PNG gives a real image file, whose length becomes the media
        // entry's size.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val line = BackupContentJson.encodeTalk(TalkMessageContent(ns, "talk-1", "m1", "g1", 1, "e1", "dev_a", 1, "text", 1L,
            envelope = "-", sig = "-", assets = listOf(TalkAssetContent("picture", "image/png", "$ns:pic-1"))))
        // The dataset holds the encoded line plus a newline, while the entry records line.length
        // and recordSha256 of the line alone.
        files.datasetFile(ns, "data/talk.jsonl")!!.apply { parentFile!!.mkdirs(); writeText(line + "\n") }
        run.call {
            // The commit happens before openBrowser launches the app, so the browser lists this
            // archive on first show.
            BackupArchiveStore(run.graph.existingMount()!!.db.backupArchiveDao()).commitContainer(
                listOf(BackupArchiveRow(ns, "pose-backup", 1, 1L, 2L, true, 2, 2, 0L, 0, 0L, "m", "c", null)),
                listOf(
                    BackupEntryRow(ns, "talk-1", "talk.message", "m1", "data/talk.jsonl", line.length.toLong(), BackupContentJson.recordSha256(line), false, "included"),
                    BackupEntryRow(ns, "pic-1", "media.talk", "pic-1", "media/pic-1.png", picture.length(), "s", true, "included"),
                ),
                emptyList(),
            )
        }
        openBrowser()
        until { "Chat" in run.text() }
        run.click("Chat")
        // The chat message's picture asset offers this action; "Close" then marks the viewer open
        // over the browser.
        until { "Open picture" in run.text() }
        run.click("Open picture")
        until { "Close" in run.text() }
    }

    /** A clip of the backup opens in the archive player (here its one angle, of which the backup holds no video). */
    @Test fun anArchivedClipOpensInTheArchivePlayer() {
        run.enrolled()
        // Only the clip record is committed as an entry, with no media entry for its one angle.
        val line = BackupContentJson.encodeClip(ReviewClipContent(ns, "clip-1", "s1/r1", "s1", "r1", title = "Warm-up",
            angles = listOf(ReviewAngleContent("angle-1", "cam1"))))
        run.graph.backupFiles.datasetFile(ns, "data/review.jsonl")!!.apply { parentFile!!.mkdirs(); writeText(line + "\n") }
        run.call {
            BackupArchiveStore(run.graph.existingMount()!!.db.backupArchiveDao()).commitContainer(
                listOf(BackupArchiveRow(ns, "pose-backup", 1, 1L, 2L, false, 1, 1, 0L, 0, 0L, "m", "c", null)),
                listOf(BackupEntryRow(ns, "clip-1", "review.clip", "s1/r1", "data/review.jsonl", line.length.toLong(),
                    BackupContentJson.recordSha256(line), false, "included")),
                emptyList(),
            )
        }
        openBrowser()
        until { "Warm-up" in run.text() }
        run.click("Warm-up")
        until { "Not included in the imported backup." in run.text() }
    }

    /** The app started, Settings > Backup & import > Imported backup, on the one imported backup. */
    private fun openBrowser() {
        run.launch()
        // A first start may show the sign-in gate instead of Home; either text ends the wait, and
        // the gate is passed only when Media is absent.
        until { "Media" in run.text() || "Continue without an account" in run.text() }
        if ("Media" !in run.text()) run.click("Continue without an account")
        until { "Devices" in run.text() }
        run.click("Devices")
        until { "Devices" in run.text() }
        run.click("Settings")
        until { "Backup & import" in run.text() }
        run.click("Backup & import")
        until { "Imported backup" in run.text() }
        run.click("Imported backup")
        // The archive's row is matched by its "backup · " prefix, and the first such text is
        // tapped.
        until { run.text().any { it.startsWith("backup · ") } }
        run.click(run.text().first { it.startsWith("backup · ") })
    }

    /** As BackupAppTest steps the screens that animate without end (where idling the looper's clock never settles): a task at a time. */
    private fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The deadline uses wall-clock time, since the loop runs tasks one by one instead of
        // advancing the looper's clock.
        val end = System.currentTimeMillis() + timeoutMs
        val roots = run.roots
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            // Flushes pending Compose snapshot changes so recomposition is queued before the
            // looper runs.
            Snapshot.sendApplyNotifications()
            // At most twenty tasks per round, so done() is checked again often even while
            // animations keep posting frames.
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            // Roots no longer attached to a window are skipped.
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
    }
}
