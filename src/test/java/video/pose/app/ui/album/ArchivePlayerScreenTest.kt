package video.pose.app.ui.album

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.AppRun
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.ArchiveReader
import video.pose.app.backup.BackupArchiveReader
import video.pose.app.backup.BackupArchiveRow
import video.pose.app.backup.BackupArchiveStore
import video.pose.app.backup.BackupContentJson
import video.pose.app.backup.BackupEntryRow
import video.pose.app.backup.BackupFiles
import video.pose.app.backup.ReviewClipContent
import video.pose.app.interval.PoseV2Database

/** The archive player over an imported backup: a camera angle the backup holds no video of shows as not included instead of playing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchivePlayerScreenTest {
    init { AppRun.freshComposeFrames() }

    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val ns = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @After fun close() {
        shadowOf(Looper.getMainLooper()).idle()
        db.close()
    }

    @Test fun anAngleTheBackupLacksShowsAsNotIncluded() {
        val files = BackupFiles(Files.createTempDirectory("backup").toFile())
        val store = BackupArchiveStore(db.backupArchiveDao())
        val line = BackupContentJson.encodeClip(ReviewClipContent(ns, "clip-1", "s1/r1", "s1", "r1", title = "Warm-up"))
        runBlocking {
            store.commitContainer(
                listOf(BackupArchiveRow(ns, "pose-backup", 1, 1L, 2L, false, 1, 1, 0L, 0, 0L, "m", "c", null)),
                listOf(BackupEntryRow(ns, "clip-1", "review.clip", "s1/r1", "data/review.jsonl",
                    line.toByteArray().size.toLong(), BackupContentJson.recordSha256(line), false, "included")),
                emptyList(),
            )
        }
        files.datasetFile(ns, "data/review.jsonl")!!.apply { parentFile!!.mkdirs(); writeText(line + "\n") }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ArchivePlayerScreen(ArchiveMediaRef(ns, "clip-1", "angle-1"), ArchiveReader(store, BackupArchiveReader(files, store)), "Warm-up", {})
        }
        node(activity.window.decorView, "Not included in the imported backup.")!!
    }
}
