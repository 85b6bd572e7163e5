/*
 * Tests the chat DAO against a fresh in-memory database that each test instance builds and the
 * after-hook closes, so no rows carry from one test to the next. Every test writes rows through
 * the DAO, mostly built by the shared row factory, then reads them back. It checks the DAO's
 * return values as well: insert results, affected-row counts and unread counts.
 */
package video.pose.app.db

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.chat.ChatGroupFenceRow
import video.pose.app.chat.ChatMessageRow
import video.pose.app.chat.ChatPendingSendRow
import video.pose.app.chat.ChatSyncRow
import video.pose.app.chat.SelectedChannel
import video.pose.app.interval.PoseV2Database

/** ChatDao_Impl against the chat_*_v1 tables that the migrations create. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatDaoTest {
    /**
     * allowMainThreadQueries lets any blocking DAO call run on the test thread that runBlocking
     * occupies.
     */
    private val db: PoseV2Database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.chatDao()

    @After fun close() = db.close()

    /**
     * Every row shares owner "me", group "g", sender device "dev_a" and "e1". The arrival value
     * fills three positional slots, one of them offset by 100, so arrival 3 also puts 103 in that
     * slot. Only id, kind and withdrawTarget vary otherwise.
     */
    private fun row(id: String, arrival: Long, kind: String = "text", withdrawTarget: String? = null) = ChatMessageRow(
        id, "me", "g", "dev_a", "e1", arrival, kind, 100L + arrival, 200L, arrival, null, "{}", "sig", null, null,
        null, "local", 0, false, null, null, null, null, null, false, false, 1L, withdrawTarget = withdrawTarget,
    )

    /**
     * A duplicate id is ignored rather than replacing the stored row. Marking seen, and the unread
     * count, change only on the first call.
     */
    @Test fun messageIsStoredOnceAndSeenOnce() = runBlocking {
        val held = row("m1", 1L).copy(serverSeq = 9L, blobId = "b", liveUntilMs = 5L, via = "lan", voiceVerifyFailures = 2)
        assertTrue(dao.insertMessage(held) != -1L)
        assertEquals(-1L, dao.insertMessage(held.copy(envelope = "{\"other\":1}")))
        assertEquals(held, dao.message("me", "m1"))
        assertEquals(1, dao.unreadCount("me", "g", 1L, "dev_self"))
        assertEquals(1, dao.markSeen("me", "m1", 50L))
        // A repeat markSeen touches no row, so seenAtMs keeps its first value of 50 rather than
        // 60.
        assertEquals(0, dao.markSeen("me", "m1", 60L))
        assertEquals(50L, dao.message("me", "m1")?.seenAtMs)
        assertEquals(0, dao.unreadCount("me", "g", 1L, "dev_self"))
        assertEquals(1, dao.hide("me", "m1", 70L))
        assertTrue(dao.message("me", "m1")!!.hidden)
    }

    /** The restored-history path of the chat store: lift, settle, shift the sync cursor, insert at the freed slot. */
    @Test fun restoredSlotOpensUnderTheUniqueArrivalIndex() = runBlocking {
        // Three rows take arrival slots 1, 2 and 3.
        listOf(1L, 2L, 3L).forEach { dao.insertMessage(row("m$it", it)) }
        dao.putSync(ChatSyncRow("me", "g", 0L, "e1", 4L, 4L, 3L, null, null, null, 1L))
        // 2^60 lies far above any arrival sequence used here, so lifted rows cannot collide with
        // unlifted ones under the unique arrival index.
        val lift = 1L shl 60
        dao.liftArrivals("me", 2L, lift)
        dao.settleArrivals("me", lift)
        dao.shiftSyncArrivals("me", 2L)
        assertEquals(listOf(1L, 3L, 4L), dao.allMessages("me").map { it.arrivalSeq })
        // Slot 2 is now free, so an insert there passes the unique index.
        assertTrue(dao.insertMessage(row("m9", 9L).copy(arrivalSeq = 2L)) != -1L)
        assertEquals(listOf("m1", "m9", "m2", "m3"), dao.allMessages("me").map { it.id })
        // The sync cursors end at next 5 and last seen 4 once shiftSyncArrivals has moved them
        // along with the rows.
        assertEquals(5L to 4L, dao.sync("me")!!.let { it.nextArrivalSeq to it.lastSeenArrivalSeq })
    }

    @Test fun withdrawalsPendingClipsAndSelection() = runBlocking {
        // With no withdraw row yet, the lookup by owner, group, sender device and target id finds
        // nothing.
        assertFalse(dao.withdrawFor("me", "g", "dev_a", "m1"))
        dao.insertMessage(row("w1", 1L, "withdraw", withdrawTarget = "m1"))
        assertTrue(dao.withdrawFor("me", "g", "dev_a", "m1"))
        assertEquals(listOf("w1"), dao.withdrawsToPush("me", 10).map { it.id })
        // Once the server has accepted the withdrawal as "uploaded" at sequence 4, it leaves the
        // push queue.
        dao.setServerAccepted("me", "w1", "uploaded", 4L)
        assertTrue(dao.withdrawsToPush("me", 10).isEmpty())

        dao.putPendingSend(ChatPendingSendRow("p1", "me", "g", 1L, "hi", null, 1L))
        dao.setPendingClip("me", "p1", "blob1")
        assertEquals("blob1", dao.pendingSend("me", "p1")?.clipBlobId)
        // The blob counts one reference, from the single pending send that holds it as its clip.
        assertEquals(1, dao.pendingClipRefs("blob1"))

        dao.putSync(ChatSyncRow("me", "g", 0L, "e1", 1L, 1L, 0L, null, null, null, 1L))
        dao.putGroupFence(ChatGroupFenceRow("me", "g", 1L, archived = true))
        // The selected channel comes from the sync row's group, and archived = true comes from its
        // group fence.
        assertEquals(SelectedChannel("g", true), dao.selectedChannelFlow("me").first())
    }
}
