/*
 * Exercises ChatStore against an in-memory Room database as device me in group g, with peer
 * registered as a member holding peerKey. envelope(n) builds a peer envelope whose id, seq and
 * sentAtMs all derive from n. received wraps it as an Insert signed by peerKey, with a server seq
 * and history or restored flags. Tests read the stored order through the DAO, or check the insert,
 * chunk, end and blob outcomes the store returns.
 */
package video.pose.app.chat

import android.app.Application
import androidx.room.Room
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** The store's rules: arrival order of live, history and restored messages; duplicates; purge; withdraw; voice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatStoreTest {
    /**
     * Main-thread queries are allowed because the tests call the DAO inside runBlocking on the
     * test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val me = "dev_" + "a1".repeat(16)
    private val peer = "dev_" + "b2".repeat(16)
    private val peerKey = Crypto.generateP256KeyPair()
    /**
     * The directory the store keeps its files under; the blob test also writes its source files
     * here.
     */
    private val root = Files.createTempDirectory("chat").toFile()
    private val store = ChatStore(db.chatDao(), me, root)

    /**
     * Runs before each test. It selects g and gives peer a member row with peerKey's SPKI, the key
     * every received Insert is signed with.
     */
    @Before fun select() = runBlocking {
        store.select("g", 1L)
        db.chatDao().putMember(ChatMemberRow(me, peer, "member", null, peerKey.publicSpki.toBase64(), false))
    }

    @After fun close() = db.close()

    /**
     * Formats n as 16 hex digits; id(10) is m_000000000000000a.
     */
    private fun id(n: Int) = "m_%016x".format(n)

    /**
     * text is kept only for the text kind, so withdraw and voice envelopes carry none. withdraw
     * wraps the id of the target message.
     */
    private fun envelope(n: Int, text: String = "t$n", kind: String = "text", withdraw: String? = null) = ChatEnvelope.Envelope(
        id = id(n), group = "g", from = peer, epoch = "e1", seq = n.toLong(), sentAtMs = 1_000L + n, kind = kind,
        text = text.takeIf { kind == "text" }, withdraw = withdraw?.let { ChatEnvelope.Withdraw(it) },
    )

    /**
     * local keeps its default. serverSeq, history and restored are what decide where a row is
     * placed in the order.
     */
    private fun received(e: ChatEnvelope.Envelope, serverSeq: Long, history: Boolean = false, restored: Boolean = false) =
        ChatStore.Insert(
            id = e.id, groupId = e.group, sender = e.from, epoch = e.epoch, authorSeq = e.seq, kind = e.kind,
            sentAtMs = e.sentAtMs, envelope = ChatEnvelope.encode(e), sig = ChatEnvelope.signEnvelope(peerKey, e),
            generation = 1L, serverSeq = serverSeq, history = history, restored = restored,
        )

    /**
     * The message ids as the DAO lists them for me in g.
     */
    private suspend fun order() = db.chatDao().messages(me, "g", 1L).map { it.id }

    @Test fun historyGoesBelowAndRestoredGoesBackToItsSlot() = runBlocking {
        // Live 10 and 30 arrive first, then history 5 and restored 20. The final order is 5, 10,
        // 20, 30.
        assertEquals(ChatStore.Stored.NEW, store.insert(received(envelope(10), 10)))
        assertEquals(ChatStore.Stored.NEW, store.insert(received(envelope(30), 30)))
        assertEquals(ChatStore.Stored.NEW, store.insert(received(envelope(5), 5, history = true)))
        assertEquals(ChatStore.Stored.NEW, store.insert(received(envelope(20), 20, restored = true)))
        assertEquals(listOf(id(5), id(10), id(20), id(30)), order())
        // The next live message still comes last.
        store.insert(received(envelope(40), 40))
        assertEquals(id(40), order().last())
    }

    @Test fun sameMessageIsDuplicateOtherContentConflictsPurgedStaysGone() = runBlocking {
        // first is kept and inserted again later, to show that a purged id refuses even identical
        // content.
        val first = received(envelope(1), 1)
        store.insert(first)
        // The same envelope with its keys in another order is the same message.
        val reordered = kotlinx.serialization.json.Json.parseToJsonElement(first.envelope).let {
            kotlinx.serialization.json.JsonObject((it as kotlinx.serialization.json.JsonObject).entries.reversed().associate { e -> e.key to e.value }).toString()
        }
        assertEquals(ChatStore.Stored.DUPLICATE, store.insert(first.copy(envelope = reordered)))
        // The same id with the text "changed" is a CONFLICT, not a duplicate.
        assertEquals(ChatStore.Stored.CONFLICT, store.insert(received(envelope(1, "changed"), 1)))
        // purge = true deletes the row outright. Re-inserting the identical message then returns
        // PURGED and does not bring it back.
        store.removeEntries("g", 1L, listOf(id(1)), purge = true)
        assertNull(store.message(id(1)))
        assertEquals(ChatStore.Stored.PURGED, store.insert(first))
        // A delete only hides.
        store.insert(received(envelope(2), 2))
        store.removeEntries("g", 1L, listOf(id(2)), purge = false)
        assertTrue(store.message(id(2))!!.hidden)
    }

    @Test fun withdrawRemovesTargetAndBlocksALateArrival() = runBlocking {
        store.insert(received(envelope(1), 1))
        // The withdraw itself is stored as NEW, and its target row is removed.
        assertEquals(ChatStore.Stored.NEW, store.insert(received(envelope(2, kind = "withdraw", withdraw = id(1)), 2)))
        assertNull(store.message(id(1)))
        // The withdrawal of a message that has not arrived yet leaves only a tombstone for it.
        store.insert(received(envelope(3, kind = "withdraw", withdraw = id(4)), 3))
        // Message 4 arrives after its withdrawal, number 3, and is refused as PURGED.
        assertEquals(ChatStore.Stored.PURGED, store.insert(received(envelope(4), 4)))
        assertNull(store.message(id(4)))
    }

    @Test fun localSendNeedsItsPendingRowAndAValidSignature() = runBlocking {
        val myKey = Crypto.generateP256KeyPair()
        // me needs its own member row and a group fence with the member role before a local send
        // can be stored.
        db.chatDao().putMember(ChatMemberRow(me, me, "member", null, myKey.publicSpki.toBase64(), false))
        db.chatDao().putGroupFence(ChatGroupFenceRow(me, "g", 1L, role = "member"))
        val e = envelope(7).copy(from = me)
        // A pending-send row with the same id; the Insert points to it through pendingId.
        store.putPendingSend(ChatPendingSendRow(e.id, me, "g", 1L, "t7", null, 0L))
        val insert = ChatStore.Insert(
            id = e.id, groupId = "g", sender = me, epoch = "e1", authorSeq = 7, kind = "text", sentAtMs = e.sentAtMs,
            envelope = ChatEnvelope.encode(e), sig = ChatEnvelope.signEnvelope(peerKey, e), local = true,
            generation = 1L, pendingId = e.id,
        )
        // The sender is me but the signature is peerKey's, so the row is UNATTESTED. Re-signing
        // with myKey makes it NEW, and its state becomes "saved".
        assertEquals(ChatStore.Stored.UNATTESTED, store.insert(insert))
        assertEquals(ChatStore.Stored.NEW, store.insert(insert.copy(sig = ChatEnvelope.signEnvelope(myKey, e))))
        assertEquals("saved", store.message(e.id)!!.state)
    }

    @Test fun voiceIsCompleteOnceItsSignedEndAndEveryChunkAreHeld() = runBlocking {
        val voice = ChatEnvelope.Voice("opus", 48_000, 1, 24_000, 25, 312)
        val e = envelope(1, kind = "voice").copy(voice = voice)
        store.insert(received(e, 1))
        val chunks = listOf(byteArrayOf(1, 2), byteArrayOf(3))
        // The End lists the SHA-256 of each chunk in index order, here two hashes for two chunks.
        val end = ChatEnvelope.End(1, e.id, "g", peer, 2, 30, 600, "done", chunks.map(ChatEnvelope::sha256Hex))
        assertEquals(ChatStore.ChunkStored.NEW, store.putChunk(e.id, 0, chunks[0], "s0", 20))
        assertEquals(ChatStore.ChunkStored.DUPLICATE, store.putChunk(e.id, 0, chunks[0], "s0", 20))
        // An end signed by an unknown key is REFUSED. Signed by peerKey, the same end is NEW.
        assertEquals(ChatStore.EndStored.REFUSED, store.putEnd(e.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(Crypto.generateP256KeyPair(), end)))
        assertEquals(ChatStore.EndStored.NEW, store.putEnd(e.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(peerKey, end)))
        // Bytes that do not hash to the signed end conflict.
        assertEquals(ChatStore.ChunkStored.CONFLICT, store.putChunk(e.id, 1, byteArrayOf(9), "s1", 10))
        // Chunk 1 is still missing after the conflict, so the message is not yet complete.
        assertEquals(false, store.message(e.id)!!.complete)
        assertEquals(ChatStore.ChunkStored.NEW, store.putChunk(e.id, 1, chunks[1], "s1", 10))
        // Complete now, because the end and both hashed chunks are held.
        assertTrue(store.message(e.id)!!.complete)
    }

    @Test fun aBlobMovedToANewPathThatAdmissionRefusesKeepsItsFile() = runBlocking {
        val row = ChatBlobRow("b", me, "image/jpeg", "blobs/1", 4, "h4", true, false, 1L)
        // The first adoption asks for 4 bytes against a reservation of 4 and succeeds.
        assertTrue(store.adoptBlobFile(row, store.reserveFor(4, "test"), File(root, "p1").apply { writeBytes(ByteArray(4)) }))
        val moved = row.copy(path = "blobs/2", size = 8, sha256 = "h8")
        // The moved row needs 8 bytes but the reservation is 1, so adoption returns false. No
        // deletion is queued for the old file, and the blob row still points at blobs/1.
        assertEquals(false, store.adoptBlobFile(moved, store.reserveFor(1, "test"), File(root, "p2").apply { writeBytes(ByteArray(8)) }))
        assertNull(db.chatDao().fileDeletion(me, "b", "blobs/1"))
        assertEquals("blobs/1", store.blob("b")!!.path)
    }
}
