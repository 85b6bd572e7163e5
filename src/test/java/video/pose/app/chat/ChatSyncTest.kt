/*
 * Tests ChatSync over a real ChatStore and a scripted ChatRemote. The remote serves a fixed group
 * state with me and peer as members and records every pushed message and every end put. It answers
 * pushes with server seqs from 100 upward, and answers chunk and end puts from queues the test
 * fills. Each test first calls loadRoster so the sync holds the members' keys. It then drives
 * applyPage, pushOnce or runTrim directly and checks the store's rows.
 */
package video.pose.app.chat

import android.app.Application
import androidx.room.Room
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/**
 * The sync's rules: a feed page is applied in seq order with signatures checked; pushed sends settle with the server's seq;
 * an own voice's end the server found incomplete goes again once its chunks are up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatSyncTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val me = "dev_" + "a1".repeat(16)
    private val peer = "dev_" + "b2".repeat(16)
    private val peerKey = Crypto.generateP256KeyPair()
    private val myKey = Crypto.generateP256KeyPair()
    private val store = ChatStore(db.chatDao(), me, Files.createTempDirectory("chat").toFile())
    /**
     * Every message passed to pushMessages, across all calls, in order.
     */
    private val pushed = mutableListOf<ChatPushMessage>()
    /** The server's answers to the next chunk and end puts (Accepted once they are used up), and the voices whose ends were put. */
    private val chunkAnswers = ArrayDeque<ChatPut>()
    private val endAnswers = ArrayDeque<ChatPut>()
    /**
     * The id of each voice whose end was put, once per put, so a repeated put shows up twice.
     */
    private val ends = mutableListOf<String>()

    private fun member(device: String, key: ByteArray) = ChatMember(device, "member", null, key.toBase64())

    /** The server side of the exchange, answering from what the test sets. */
    private val remote = object : ChatRemote {
        // Lists me with myKey and peer with peerKey, the keys feed signatures are checked against
        // once loadRoster has run.
        val state = ChatGroupState("g", 1L, member(me, myKey.publicSpki),
            listOf(member(peer, peerKey.publicSpki)), emptyList(), null, null, 0L)
        override suspend fun group() = ChatAnswer.Value(state)
        override suspend fun select(group: String) = ChatAnswer.Value(state)
        // The feed is always Unavailable, so the tests hand pages to applyPage themselves.
        override suspend fun feed(after: Long, waitMs: Long): ChatAnswer<ChatFeedPage> = ChatAnswer.Unavailable
        override suspend fun pushMessages(liveMs: Long, messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> {
            pushed += messages
            // Results follow request order: the first message gets seq 100, the second 101, and so
            // on.
            return ChatAnswer.Value(messages.mapIndexed { i, m -> ChatPushResult(m.id, 100L + i) })
        }
        override suspend fun putChunk(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long) =
            chunkAnswers.removeFirstOrNull() ?: ChatPut.Accepted
        override suspend fun putEnd(id: String, endJson: String, endSig: String): ChatPut {
            ends += id
            return endAnswers.removeFirstOrNull() ?: ChatPut.Accepted
        }
        override suspend fun tts(text: String): ChatAnswer<TtsClip> = ChatAnswer.Unavailable
        override suspend fun voiceState(id: String, from: Int): ChatAnswer<ChatVoiceInventory> = ChatAnswer.Unavailable
        override suspend fun getChunk(id: String, idx: Int): ChatPayload = ChatPayload.Absent
        override suspend fun putBlob(blobId: String, mime: String, sha256: String?, bytes: ByteArray) = ChatPut.Accepted
        override suspend fun getBlob(blobId: String): ChatBlobPayload = ChatBlobPayload.Absent
    }
    private val sync = ChatSync(store, remote, CoroutineScope(Dispatchers.IO))

    @After fun close() = db.close()

    /**
     * id, seq and sentAtMs all come from seq. The signature is a base64 P-256 signature over the
     * encoded envelope, made with peer's real key unless another key is passed to forge it.
     */
    private fun message(seq: Long, key: ByteArray = peerKey.privatePkcs8): ChatFeedEvent.Message {
        val e = ChatEnvelope.Envelope(
            id = "m_%016x".format(seq), group = "g", from = peer, epoch = "e1", seq = seq, sentAtMs = seq, kind = "text", text = "t$seq",
        )
        val sig = Crypto.signP256(key, ChatEnvelope.encode(e).encodeToByteArray()).toBase64()
        return ChatFeedEvent.Message(seq, false, 0L, ChatEnvelope.encode(e), sig)
    }

    @Test fun pageAppliesInSeqOrderAndDropsForgedMessages() = runBlocking {
        sync.loadRoster()
        val forged = message(2, Crypto.generateP256KeyPair().privatePkcs8)
        // The page lists 3, then a forged 2, then 1. Only 1 and 3 are stored, in that order, and
        // the cursor still reaches upTo 3.
        sync.applyPage(ChatFeedPage("g", 1L, listOf(message(3), forged, message(1)), upTo = 3, more = false))
        assertEquals(listOf("m_%016x".format(1), "m_%016x".format(3)), db.chatDao().messages(me, "g", 1L).map { it.id })
        assertNull(store.message("m_%016x".format(2)))
        assertEquals(3L, store.selection()!!.cursor)
    }

    @Test fun pushedSendSettlesWithTheServerSeq() = runBlocking {
        sync.loadRoster()
        val e = ChatEnvelope.Envelope(id = "m_00000000000000aa", group = "g", from = me, epoch = "e1", seq = 1, sentAtMs = 1, kind = "text", text = "hi")
        // An own local message that has never been pushed.
        store.insert(ChatStore.Insert(e.id, "g", me, "e1", 1, "text", 1, ChatEnvelope.encode(e), "sig", local = true, generation = 1L))
        assertEquals(true, sync.pushOnce())
        assertEquals(listOf(e.id), pushed.map { it.id })
        // 100 is the remote's first result, and the row's state moves to "uploaded".
        assertEquals(100L, store.message(e.id)!!.serverSeq)
        assertEquals("uploaded", store.message(e.id)!!.state)
        // Nothing is pushed twice.
        sync.pushOnce()
        // The second pushOnce finds nothing unsent, so the count stays at 1.
        assertEquals(1, pushed.size)
    }

    @Test fun anOwnEndFoundIncompleteGoesAgainOnceItsChunksAreUp() = runBlocking {
        sync.loadRoster()
        val e = ChatEnvelope.Envelope(id = "m_00000000000000bb", group = "g", from = me, epoch = "e1", seq = 1, sentAtMs = 1, kind = "voice",
            voice = ChatEnvelope.Voice("opus", 48_000, 1, 16_000, 15, 312))
        store.insert(ChatStore.Insert(e.id, "g", me, "e1", 1, "voice", 1, ChatEnvelope.encode(e), "sig", local = true, generation = 1L))
        // A single two-byte chunk; the end below lists that chunk's hash as its only entry.
        val bytes = byteArrayOf(0x08, 0x11)
        store.putChunk(e.id, 0, bytes, "sig0", 1)
        val end = ChatEnvelope.End(1, e.id, "g", me, 1, 1, 20, "complete", listOf(ChatEnvelope.sha256Hex(bytes)))
        // The end is signed with myKey, the key the roster holds for me, so it is stored as NEW.
        assertEquals(ChatStore.EndStored.NEW, store.putEnd(e.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(myKey, end)))
        // The server refuses the chunk once, so the end goes before it and is found incomplete.
        chunkAnswers += ChatPut.Refused(409, "chunk_conflict")
        endAnswers += ChatPut.Refused(409, "end_incomplete")
        // First push: the chunk is refused as a conflict, the end is still put, and the server
        // refuses it as incomplete, so ends holds the id once.
        sync.pushOnce()
        assertEquals(listOf(e.id), ends)
        // The next push puts the chunk, then the end again, which the server takes.
        sync.pushOnce()
        // The queues are now empty, so the second end put is Accepted and the row is marked
        // endUploaded.
        assertEquals(listOf(e.id, e.id), ends)
        assertEquals(true, store.message(e.id)!!.endUploaded)
    }

    @Test fun aTrimFindsTheFullGroupsRowsBehindOlderRowsOfAnother() = runBlocking {
        // 200 old rows of a group under the limit arrive first and fill a page of candidates.
        val small = ChatStore(db.chatDao(), me, Files.createTempDirectory("chat").toFile(), metadataLimit = 400)
        // Inserts 401 rows: 1 to 200 go into group a, and 201 to 401, which is 201 rows, go into
        // g.
        for (seq in 1L..401L) {
            val group = if (seq <= 200) "a" else "g"
            db.chatDao().insertMessage(ChatMessageRow("m_$seq", me, group, peer, "e1", seq, "text", 0L, 0L, seq, seq, "{}", "sig",
                null, blobId = null, state = "received", localAcks = 0, live = false, seenAtMs = null, heardAtMs = null,
                pinned = false, endUploaded = false))
        }
        // The trim removes 200 rows, all of them from g. That leaves g with 1 row and a with all
        // 200.
        assertEquals(200, ChatSync(small, remote, CoroutineScope(Dispatchers.IO)).runTrim())
        assertEquals(1, db.chatDao().messageCount(me, "g"))
        assertEquals(200, db.chatDao().messageCount(me, "a"))
    }
}
