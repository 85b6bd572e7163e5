/*
 * Checks that RoomCueCards stores a card with its clip and position, marks it dirty for sync, and
 * keeps its pinned flag after reopening cues.db. It also checks that a position given without a
 * clip is refused. Each RoomCueCards gets the database, the owner "me" and a shared scope.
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

/** Cue cards pinned over a clip, kept by [RoomCueCards]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomCueCardsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val clip = ClipKey("s1", "r1")
    private val moment = CuePosition("cam", "stream", 2_000_000L)

    private fun open(): PoseV2Database =
        Room.databaseBuilder(app, PoseV2Database::class.java, "cues.db").addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).build()

    @After fun stop() { scope.cancel() }

    @Test fun cardPinnedOverAClipIsListedAgainAfterTheStoreReopens() = runBlocking {
        val first = open()
        val cards = RoomCueCards(first, "me", scope)
        // The text is padded with spaces and is read back trimmed.
        val id = cards.add("  tuck the knee  ", clip, moment)
        // The personal card is marked dirty for sync, as every personal write is.
        val key = ClipMetadataItems.CUE_KEY
        assertTrue(first.clipMetadataDao().sync("me", key.sessionId, key.runId, ClipMetadataItems.cueItem(id))!!.dirty)
        // The card is pinned after the dirty check, and the reopened store must still show it as
        // pinned.
        cards.setPinned(id, true)
        first.close()
        val second = open()
        // A new store over the reopened file may first emit an empty list, so the test waits for
        // the first non-empty one, for up to five seconds.
        val shown = withTimeout(5_000) { RoomCueCards(second, "me", scope).cards.first { it.isNotEmpty() } }
        // single() requires that exactly one card was stored.
        val card = shown.single()
        assertEquals("tuck the knee", card.text)
        assertEquals(clip, card.clip)
        assertEquals(moment, card.position)
        assertTrue(card.pinned)
        second.close()
    }

    /**
     * JUnit passes only if IllegalArgumentException escapes the test. runBlocking<Unit> makes the
     * method return Unit whatever value the try expression has.
     */
    @Test(expected = IllegalArgumentException::class)
    fun positionWithoutAClipIsRefused() = runBlocking<Unit> {
        val db = open()
        try {
            // The clip is null here while a position is given. finally closes the database even
            // though the call throws.
            RoomCueCards(db, "me", scope).add("", null, moment)
        } finally {
            db.close()
        }
    }
}
