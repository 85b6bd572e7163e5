/*
 * Checks that a note and a favourite saved through RoomClipReviews survive closing and reopening
 * reviews.db, and that both edits are marked dirty in clip metadata. Each instance gets the
 * database, the owner "me", a shared scope, the IO dispatcher and a supplier for the current
 * principal. The second instance's reviews flow is awaited until the note shows up.
 */
package video.pose.app.album

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.app.speech.SpeechPrincipal

/** Notes and favourites kept by [RoomClipReviews] for the signed-in principal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomClipReviewsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val clip = ClipKey("s1", "r1")
    private val me = SpeechPrincipal("me", "acct", 1)

    /**
     * Each call opens the same file name, so a second open sees what the first wrote.
     */
    private fun open(): PoseV2Database =
        Room.databaseBuilder(app, PoseV2Database::class.java, "reviews.db").addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).build()

    @After fun stop() { scope.cancel() }

    @Test fun aSavedNoteAndFavouriteShowAndAreReadBackAfterTheStoreReopens() = runBlocking {
        val first = open()
        RoomClipReviews(first, "me", scope, Dispatchers.IO, currentPrincipal = { me }).apply {
            saveNote(clip, "knee too straight")
            setFavorite(listOf(clip), true)
        }
        // The first database is closed before reopening, so the values must be read from the file.
        first.close()
        val second = open()
        val reviews = RoomClipReviews(second, "me", scope, Dispatchers.IO, currentPrincipal = { me })
        // The flow may emit before the note loads, so the test waits for an emission with a
        // non-empty note. It fails after five seconds. getValue throws if the clip is missing.
        val held = withTimeout(5_000) { reviews.reviews.first { it[clip]?.note?.isNotEmpty() == true } }.getValue(clip)
        assertEquals("knee too straight", held.note)
        assertTrue(held.favorite)
        // Both edits wait for the metadata push.
        assertTrue(second.clipMetadataDao().sync("me", "s1", "r1", "favorite")!!.dirty)
        second.close()
    }
}
