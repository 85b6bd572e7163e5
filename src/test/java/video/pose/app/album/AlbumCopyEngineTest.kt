/*
 * Drives AlbumCopyEngine.importCopy against a Room database, an AlbumCopyFiles directory under
 * noBackupFilesDir, and an AlbumAuthority that shares its pairing, store and files with a
 * RiderAlbumRepository. engine() builds these parts and keeps the authority in a field, so the
 * import block can store its copy row through it. The engine reads its free-space floor through a
 * lambda over the mutable floor field, so a test can raise it while a copy is being written. One
 * test walks through import, store and removal. The other runs out of room in the middle of a copy
 * and checks what is left behind.
 */
package video.pose.app.album

import android.app.Application
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.core.album.AlbumIdentityPort
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.interval.TimeAnchor

/** Import copies through [AlbumCopyEngine], with the album authority and store the app builds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumCopyEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, PoseV2Database::class.java, "copies.db")
        .addMigrations(*PoseV2Database.MIGRATIONS).addCallback(SettlementGeneration.CALLBACK).build()
    private val files = AlbumCopyFiles(File(app.noBackupFilesDir, "album-copies"))
    /**
     * These four values are the same ones that row() fills in and that db.albumDao().copy looks
     * up.
     */
    private val key = CopyKey("me", "s1", "r1", "me")

    /**
     * The engine reads this value through a lambda, not as a copy, so a change made inside the
     * import block takes effect at the next slot.check().
     */
    private var floor = 0L
    /**
     * Set only by engine(), which must run before any import block uses it.
     */
    private lateinit var authority: AlbumAuthority

    private fun engine(): AlbumCopyEngine {
        val pairing = RoomAlbumPairing(db)
        val store = RoomRiderAlbumStore(db)
        val repository = RiderAlbumRepository(
            identity = object : AlbumIdentityPort { override suspend fun installed() = "me" },
            list = HttpAlbumRunList("http://127.0.0.1:9", { null }, allowLoopback = true),
            pairing = pairing,
            plans = RoomAlbumLocalPlans(db, now = { TimeAnchor("boot", 0, 0, 0) }),
            store = store,
        )
        // The authority gets the same pairing, files and store.process as the repository, so rows
        // stored through it are what the repository and engine see.
        authority = AlbumAuthority("me", db, repository, pairing, files, store.process)
        return AlbumCopyEngine(db, authority, files, { floor })
    }

    @After fun close() = db.close()

    /**
     * Builds an OFFLINE row for the key's identifiers whose file list names a single segment of
     * the given size. The first test passes 4, which matches the four bytes it commits.
     */
    private fun row(bytes: Long) = AlbumCopyRow(
        "me", "s1", "r1", "me", "OFFLINE", null, true, "self", 1L, 1L, 1, 1, bytes, 1_000L, false, false,
        CopyFile.encode(listOf(CopyFile("segment-0.mp4", 0, 1_000L, bytes))), null, null,
    )

    @Test fun importedCopyIsStoredAndRemovedAgain() = runBlocking {
        val engine = engine()
        // While the block runs, the engine reports a live copy. importCopy returns the key the
        // block returns.
        val written = engine.importCopy(key, 4) { slot ->
            assertTrue(engine.hasLiveCopies())
            // floor is still 0 here, so the check passes.
            slot.check()
            files.commit(files.segment(key, 0), ByteArray(4))
            // store returns a Boolean, and check turns a false result into a failure of the test.
            check(authority.store(row(4)))
            key
        }
        assertEquals(key, written)
        assertFalse(engine.hasLiveCopies())
        assertEquals("OFFLINE", db.albumDao().copy("me", "s1", "r1", "me")!!.state)
        // Removal deletes the copy's files but keeps the row. The row is reset to NONE and its
        // file list is cleared.
        engine.remove(key)
        assertFalse(files.copy(key).exists())
        val reset = db.albumDao().copy("me", "s1", "r1", "me")!!
        assertEquals("NONE", reset.state)
        assertNull(reset.filesJson)
    }

    @Test fun copyWithoutRoomIsRefusedAndLeavesNoFiles() = runBlocking {
        val engine = engine()
        try {
            // The segment is committed first, so the refusal must also delete files that were
            // already written.
            engine.importCopy(key, 4) { slot ->
                files.commit(files.segment(key, 0), ByteArray(4))
                // The disk fills while the copy is written.
                floor = Long.MAX_VALUE
                // The raised floor makes this check throw ImportCopyNoRoom, so the code after it
                // and fail() are not reached.
                slot.check()
                key
            }
            fail("copy admitted without room")
        } catch (_: ImportCopyNoRoom) {
        }
        // After the refusal there are no files and no live copy.
        assertFalse(files.copy(key).exists())
        assertFalse(engine.hasLiveCopies())
    }
}
