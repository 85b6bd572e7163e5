/*
 * Opens an in-memory PoseV2Database with main-thread queries allowed and writes one row through
 * each DAO under test. It then asserts that the matching lookup returns an equal row, which relies
 * on data-class equality over every column. Most rows are scoped by a first key of "me", and each
 * lookup repeats the key fields the row was written with. The first test also covers the order of
 * the watch-invite list and its pruning. The second covers generated sequence numbers with the
 * unsent query, and the speech cache's upsert.
 */
package video.pose.app.db

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.ClipMetadataSyncRow
import video.pose.app.album.ClipReviewRow
import video.pose.app.album.CueCardRow
import video.pose.app.album.RunMarkRow
import video.pose.app.album.RunSourceRow
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.WatchInviteRow
import video.pose.app.album.annotation.AnnotationAttachmentDraftRow
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.imports.ImportJobRow
import video.pose.app.album.library.LibraryOpRow
import video.pose.app.album.recording.RecordingSafeOutputJobRow
import video.pose.app.album.review.ReviewCacheCopyRow
import video.pose.app.album.review.ReviewCreationRow
import video.pose.app.chat.files.ChatFileTransferRow
import video.pose.app.chat.state.AccountMessageStateRow
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechCacheRow

/** One row written and read back through each album, import, talk-file and speech-cache DAO. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumDaosTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh in-memory database and no
     * rows carry over.
     */
    private val db: PoseV2Database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    @Test fun clipNotesMarksAndVoiceoversKeepTheirRows() = runBlocking {
        val review = ClipReviewRow("me", "s", "r", true, "note", "keep")
        db.clipReviewDao().putReview(review)
        // The lookup uses the same three key values the row was written with.
        assertEquals(review, db.clipReviewDao().review("me", "s", "r"))
        val card = CueCardRow("me", "c", "text", "s", "r", true, 1L, 2L, sourcePtsUs = 5L)
        db.cueCardDao().put(card)
        // Equality also covers the named sourcePtsUs value, so it must be stored and read back
        // unchanged.
        assertEquals(card, db.cueCardDao().card("me", "c"))
        val source = RunSourceRow("me", "s", "r", true)
        db.runSourceDao().put(source)
        assertEquals(source, db.runSourceDao().source("me", "s", "r"))
        val meta = ClipMetadataSyncRow("me", "s", "r", "title", 1L, true, 2L, 3L, retainedValueJson = "{}")
        db.clipMetadataDao().put(meta)
        // The lookup passes "title" as a fourth key, matching the row's fourth field.
        assertEquals(meta, db.clipMetadataDao().sync("me", "s", "r", "title"))
        val mark = RunMarkRow("me", "rider", "s", "r", "m", "cam", "st", 5L, "t", null, "dev", false, 0L, true, null, 0L, 1L)
        db.runMarkDao().put(mark)
        assertEquals(mark, db.runMarkDao().mark("me", "rider", "s", "r", "m"))
        val voiceover = RunVoiceoverRow("me", "rider", "s", "r", "v", "dev", "cam", "DRAFT", null, null, 900L, 10L, "ab", "stem",
            null, false, 0L, true, null, 0L, false, 0, 1L)
        db.runVoiceoverDao().put(voiceover)
        // ofRun returns a list, and with one voiceover stored for the run it holds just that row.
        assertEquals(listOf(voiceover), db.runVoiceoverDao().ofRun("me", "rider", "s", "r"))
        val draft = AnnotationAttachmentDraftRow("me", "d", "acct", 1L, "rider", "s", "r", "cam", "st", 5L, "t", null, null, "cue", 1L)
        db.annotationAttachmentDao().put(draft)
        assertEquals(draft, db.annotationAttachmentDao().row("me", "d"))
        val invite = WatchInviteRow("me", "msg", "g", 1L, "s", "open", null, null, null, null, null, 1L)
        db.watchInviteDao().put(invite)
        assertEquals(invite, db.watchInviteDao().invite("me", "msg"))
        // Two more invites in the same group and at the same value, differing only in message id
        // and state.
        db.watchInviteDao().put(invite.copy(messageId = "live", state = "LIVE"))
        db.watchInviteDao().put(invite.copy(messageId = "ended", state = "ENDED"))
        // The list for group g at 1 is expected in the order the rows were written.
        assertEquals(listOf("msg", "live", "ended"), db.watchInviteDao().invites("me", "g", 1L).map { it.messageId })
        // Pruning drops only the terminal rows checked before the cutoff.
        db.watchInviteDao().prune("me", 2L)
        // With cutoff 2 and every row's last field at 1, only the ENDED row goes; the "open" and
        // LIVE rows stay.
        assertEquals(listOf("msg", "live"), db.watchInviteDao().invites("me", "g", 1L).map { it.messageId })
    }

    @Test fun importsUploadsAndTransfersKeepTheirRows() = runBlocking {
        // Many nullable columns are left null, so the round trip also checks that nulls come back
        // as nulls.
        val job = ImportJobRow("me", "i", "req", "s", "r", "PROBE", "QUEUED", 0, "hd", "picker", "content://x", null, 10L, null,
            1L, "exif", "Title", null, null, null, null, null, 0, 0, null, 1L, 1L, null)
        db.importDao().put(job)
        assertEquals(job, db.importDao().job("me", "i"))
        val upload = DemoUploadRow("me", "d", "req", "i", "T", null, null, "content://x", null, 10L, "hd", "acct", "QUEUED",
            null, 1L, 1L, 1L, null)
        db.demoUploadDao().insert(upload)
        assertEquals(upload, db.demoUploadDao().upload("me", "d"))
        val output = RecordingSafeOutputJobRow("me", "o", "st", "rider", "s", "r", "cam", "dig", "{}", 1L, "PERMIT", "QUEUED",
            null, null, null, null, null, 1L, 1L)
        db.recordingSafeOutputDao().insert(output)
        assertEquals(output, db.recordingSafeOutputDao().job("me", "o"))
        val op = LibraryOpRow(scope = "me", opId = "op", accountId = "acct", payloadJson = "{}", createdAtMs = 1L)
        // seq is left at its default, and the expected row copies in the value insertOp returned,
        // so the stored seq must equal that return value.
        val seq = db.libraryDao().insertOp(op)
        // unsent takes the scope, the account and a limit of 10; the one op just inserted has not
        // been sent yet.
        assertEquals(listOf(op.copy(seq = seq)), db.libraryDao().unsent("me", "acct", 10))
        val transfer = ChatFileTransferRow("me", "f", "up", "g", "m", null, null, byteArrayOf(1), 1, "queued", null, 1L)
        db.chatFileDao().put(transfer)
        assertEquals(transfer, db.chatFileDao().get("me", "f", "up"))
        val state = AccountMessageStateRow("me", "acct", "g", 1L, "m", 3, 7L)
        db.accountStateDao().putState(state)
        assertEquals(state, db.accountStateDao().state("me", "acct", "g", 1L, "m"))
        val creation = ReviewCreationRow("me", "s", "r", "import", "i", null, null, null, null, null, null, null, "dig", null, "PENDING")
        db.reviewCreationDao().insertFirst(creation)
        // insertFirst writes the creation row, and the lookup by scope, s and r must return it
        // unchanged.
        assertEquals(creation, db.reviewCreationDao().row("me", "s", "r"))
        val copy = ReviewCacheCopyRow("me", "c", "acct", "ch", 1L, "rider", "s", "r", "cam", "store", "o", 1L, "v1", "dig", "{}",
            "tok", 0L, 1L, 1L, 1L, "WANTED", true, null, 1L, 1L)
        db.reviewCacheDao().insertCopy(copy)
        assertEquals(copy, db.reviewCacheDao().copy("me", "c"))
        val speech = SpeechCacheRow("reader", 1L, "src", "clip", "{}", "READY", "hello", 1L, 1L, 1L)
        // Speech cache rows are keyed by reader, a number and a source rather than by "me"; upsert
        // writes the row whether or not one already exists.
        db.speechCacheDao().upsert(speech)
        assertEquals(speech, db.speechCacheDao().row("reader", 1L, "src"))
    }
}
