package video.pose.app.album

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration

/** Trims kept by [RoomClipTrims] over the database OriginalsMount opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomClipTrimsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob())
    private val clip = ClipKey("s1", "r1")

    private fun open(): PoseV2Database =
        Room.databaseBuilder(app, PoseV2Database::class.java, "trims.db").addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).build()

    @After fun stop() { scope.cancel() }

    @Test fun savedTrimIsReadBackAfterTheStoreReopens() = runBlocking {
        val first = open()
        RoomClipTrims(first, "me", scope, Dispatchers.IO).apply(clip, RunTrim(1_000, 5_000))
        first.close()
        val second = open()
        val trims = RoomClipTrims(second, "me", scope, Dispatchers.IO)
        val held = withTimeout(5_000) { trims.runTrims.first { clip in it } }
        assertEquals(RunTrim(1_000, 5_000), held[clip])
        second.close()
    }

    @Test fun eachTrimEditIsFlaggedForTheMetadataPush() = runBlocking {
        val db = open()
        val trims = RoomClipTrims(db, "me", scope, Dispatchers.IO)
        trims.apply(clip, RunTrim(0, 2_000))
        trims.remove(clip)
        val row = db.clipMetadataDao().sync("me", "s1", "r1", "trim")!!
        assertTrue(row.dirty)
        // Two edits, two revisions, so a push answered for the first one cannot settle the second.
        assertEquals(2L, row.rev)
        db.close()
    }

    /**
     * A frame edit's ownership token exists as soon as its row is committed: a metadata push may ship the row at once,
     * and its acknowledgement pins only a token that is there (else the pull that follows disowns the edit, and its undo).
     */
    @Test fun aFrameEditsTokenIsThereWhenItsRowCommits() = runBlocking {
        val db = open()
        val trims = RoomClipTrims(db, "editor", scope, Dispatchers.IO)
        val key = TrimKey(clip, "cam1")
        // The editor resumes only when told, so nothing it runs after the transaction has run yet.
        val editor = StandardTestDispatcher()
        val edit = scope.launch(editor) { trims.setFrame(key, ClipFrame(1, null), angleOnly = false) }
        editor.scheduler.runCurrent()
        withTimeout(5_000) { while (db.clipTrimDao().trim("editor", "s1", "r1", "cam1")?.frameJson == null) delay(10) }
        assertNotNull(SharedFrameOwnership.mine("editor", key))
        while (edit.isActive) { editor.scheduler.runCurrent(); delay(10) }
        db.close()
    }
}
