/*
 * Checks BackupArchiveReader against rows committed through BackupArchiveStore into an in-memory
 * Room database, with dataset files written under a temporary BackupFiles root. Each test stores
 * one review clip line together with a manifest entry that records the line's byte size, record
 * hash and logical id. It then reads the line back through the reader, which throws
 * IllegalStateException once the file's text or the row's identity stops agreeing with that entry.
 * A last test checks that BackupFiles names no file for a namespace or path that climbs out with
 * "..".
 */
package video.pose.app.backup

import android.app.Application
import androidx.room.Room
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database

/** An imported archive's stored review rows are read only while they match their manifest entries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupArchiveReaderTest {
    /**
     * JUnit builds a new instance for each test, so each test starts from its own empty in-memory
     * database and temporary directory.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val files = BackupFiles(Files.createTempDirectory("backup").toFile())
    private val store = BackupArchiveStore(db.backupArchiveDao())
    private val reader = BackupArchiveReader(files, store)
    private val ns = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @After fun close() = db.close()

    /**
     * Stores a single clip as an imported archive would hold it: one archive row, one entry for
     * data/review.jsonl carrying the line's byte size and recordSha256, and the file itself.
     * logicalId defaults to the clip's own id; passing another one makes the entry disagree with
     * the stored row while bytes and hash still match.
     */
    private fun stored(line: String, logicalId: String = BackupContentJson.decodeClip(line).logicalId) {
        val clip = BackupContentJson.decodeClip(line)
        runBlocking {
            store.commitContainer(
                listOf(BackupArchiveRow(ns, "pose-backup", 1, 1L, 2L, false, 1, 1, 0L, 0, 0L, "m", "c", null)),
                listOf(BackupEntryRow(ns, clip.entryId, "review.clip", logicalId, "data/review.jsonl",
                    line.toByteArray().size.toLong(), BackupContentJson.recordSha256(line), false, "included")),
                emptyList(),
            )
        }
        // The namespace's data directory does not exist yet, so it is created first; the trailing
        // newline ends the single JSONL record.
        files.datasetFile(ns, "data/review.jsonl")!!.apply { parentFile!!.mkdirs(); writeText(line + "\n") }
    }

    private val clip = ReviewClipContent(ns, "clip-1", "s1/r1", "s1", "r1", title = "Warm-up")

    @Test fun matchingRowsAreReadAndAChangedRowFailsTheRead() = runBlocking {
        val line = BackupContentJson.encodeClip(clip)
        stored(line)
        // The untouched file reads back as a clip equal to the one encoded.
        assertEquals(listOf(clip), reader.clips(ns))
        // Same size, other text: the manifest's hash no longer matches.
        files.datasetFile(ns, "data/review.jsonl")!!.writeText(line.replace("Warm-up", "Warm-on") + "\n")
        // runCatching keeps the failure so that its type, not just its presence, is asserted.
        assertTrue(runCatching { reader.clips(ns) }.exceptionOrNull() is IllegalStateException)
    }

    @Test fun aRowWhoseIdentityDiffersFromItsEntryFails() = runBlocking {
        // Bytes and hash match, but the manifest names s1/r1 while the stored row claims s1/r2.
        stored(BackupContentJson.encodeClip(clip.copy(logicalId = "s1/r2")), logicalId = "s1/r1")
        assertTrue(runCatching { reader.clips(ns) }.exceptionOrNull() is IllegalStateException)
    }

    /**
     * Both lookups answer null rather than a path when the namespace or the relative path uses
     * ".." to leave the root.
     */
    @Test fun namespacesThatAreNotUuidsNameNoFile() {
        assertNull(files.datasetFile("../$ns", "data/review.jsonl"))
        assertNull(files.datasetFile(ns, "data/../../x.jsonl"))
        assertNull(files.mediaFile(ns, "media/../x"))
    }
}
