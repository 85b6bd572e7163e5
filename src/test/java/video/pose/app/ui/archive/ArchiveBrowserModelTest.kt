/*
 * Commits one backup container holding one clip entry into an in-memory Room database, writes that
 * clip's JSONL line to the file the entry names under a temp directory, and then drives
 * ArchiveBrowserModel through loadNamespaces and selectNamespace. Both ArchiveReader and
 * BackupArchiveReader read the same store, and the second one also reads the files.
 */
package video.pose.app.ui.archive

import android.app.Application
import androidx.room.Room
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.archive.ArchiveReader
import video.pose.app.backup.BackupArchiveReader
import video.pose.app.backup.BackupArchiveRow
import video.pose.app.backup.BackupArchiveStore
import video.pose.app.backup.BackupContentJson
import video.pose.app.backup.BackupEntryRow
import video.pose.app.backup.BackupFiles
import video.pose.app.backup.ReviewClipContent
import video.pose.app.interval.PoseV2Database

/** The archive browser lists an imported backup and, once it is chosen, the clips stored in it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchiveBrowserModelTest {
    /**
     * Main-thread queries are allowed because the test calls the model inside runBlocking on the
     * test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val files = BackupFiles(Files.createTempDirectory("backup").toFile())
    private val store = BackupArchiveStore(db.backupArchiveDao())
    /**
     * The one namespace shared by the archive row, its entry and the dataset file.
     */
    private val ns = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @After fun close() = db.close()

    @Test fun anImportedBackupListsItsClips() = runBlocking {
        val line = BackupContentJson.encodeClip(ReviewClipContent(ns, "clip-1", "s1/r1", "s1", "r1", title = "Warm-up"))
        // The entry's size and recordSha256 are taken from the line without the newline that is
        // appended when it is written below.
        store.commitContainer(
            listOf(BackupArchiveRow(ns, "pose-backup", 1, 1L, 2L, false, 1, 1, 0L, 0, 0L, "m", "c", null)),
            listOf(BackupEntryRow(ns, "clip-1", "review.clip", "s1/r1", "data/review.jsonl",
                line.toByteArray().size.toLong(), BackupContentJson.recordSha256(line), false, "included")),
            emptyList(),
        )
        // The file's parent folders are created before the line is written.
        files.datasetFile(ns, "data/review.jsonl")!!.apply { parentFile!!.mkdirs(); writeText(line + "\n") }
        val model = ArchiveBrowserModel(ArchiveReader(store, BackupArchiveReader(files, store)), this)

        // Only the imported namespace is expected; choosing it should leave the model READY with
        // the clip's title.
        model.loadNamespaces()
        assertEquals(listOf(ns), model.state.value.namespaces.map { it.namespace })
        model.selectNamespace(ns)
        assertEquals(ArchiveStatus.READY, model.state.value.status)
        assertEquals(listOf("Warm-up"), model.state.value.clips.map { it.title })
    }
}
