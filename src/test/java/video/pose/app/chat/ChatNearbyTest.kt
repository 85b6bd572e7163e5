/*
 * Runs up to three ChatNearby meshes and a stranger in one JVM. Each Side has its own in-memory
 * Room database, ChatStore, P-256 key and loopback ServerSocket. A Side's link discovers only the
 * Sides in its peers list and opens plain sockets to their ports; listen accepts incoming sockets
 * and hands each one to mesh.accept. The roster knows identities only from keys, which covers a, b
 * and c. Tests join the sides to group g, set peers, start listeners and meshes, call say, then
 * poll stores or reports for up to 20 s.
 */
package video.pose.app.chat

import android.app.Application
import androidx.room.Room
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.crypto.Crypto
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel
import video.pose.core.util.Ids
import video.pose.core.util.toBase64

/** Offline nearby chat: two phones, each with its own store, meet over a LAN socket on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatNearbyTest {
    /**
     * SupervisorJob keeps one failing accept coroutine from cancelling the others. close cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val a = Side("dev_" + "a1".repeat(16))
    private val b = Side("dev_" + "b2".repeat(16))
    private val stranger = Side("dev_" + "01".repeat(16))
    private val c = Side("dev_" + "c3".repeat(16))
    /**
     * Maps each member's id to its base64 SPKI. The stranger is left out, so roster.identity
     * returns null for it.
     */
    private val keys = listOf(a, b, c).associate { it.id to it.key.publicSpki.toBase64() }

    private inner class Side(val id: String) {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java).build()
        val key = Crypto.generateP256KeyPair()
        val store = ChatStore(db.chatDao(), id, Files.createTempDirectory("chat").toFile())
        /**
         * Port 0 lets the system choose a free port. The socket listens only on loopback, and
         * localPort is what peers dial.
         */
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * Each test sets this before starting the mesh, and discoverAll reads it anew on every
         * call.
         */
        var peers: List<Side> = emptyList()
        /**
         * Collects the event lines the mesh passes to its last callback. It is copy-on-write
         * because mesh coroutines append to it while the test thread polls it.
         */
        val reports = CopyOnWriteArrayList<String>()
        val link = object : ChatNearbyLink {
            override suspend fun discoverAll(timeoutMs: Long) =
                peers.map { ChatEndpoint.Lan(Ids.shortId(it.id), "127.0.0.1", it.server.localPort) }
            // Only Lan endpoints are handled; the cast throws for any other kind.
            override suspend fun openStream(endpoint: ChatEndpoint): ByteStream =
                SocketByteStream(Socket("127.0.0.1", (endpoint as ChatEndpoint.Lan).port))
            override fun gatewayHost(): String? = null
            override fun networkKey(): String? = null
            override fun selfHost(): String? = "127.0.0.1"
        }
        val roster = object : ChatNearbyRoster {
            override fun identity(peerId: String) = keys[peerId]
            override fun invite(peerId: String): String? = null
            // Throws, so any path that needs a granted epoch fails in these tests.
            override fun epoch(peerId: String): Int = error("no grant")
            override fun requester(peerId: String): String? = null
            override fun issued(peerId: String): Pair<String, Int>? = null
            override fun revoke(identity: String) {}
        }
        /**
         * The signer signs bytes with this side's private key. The clock is monotonic milliseconds
         * derived from nanoTime, and the locks do nothing.
         */
        val mesh = ChatNearby(
            id, link, ChatStoreNearby(store), roster, { Crypto.signP256(key.privatePkcs8, it) }, scope,
            object : TalkClock { override fun nowMs() = System.nanoTime() / 1_000_000 }, {}, StoreNearbyBlobs(store),
            object : ChatNearbyLocks { override fun hold(why: String) {}; override fun release(why: String) {} }, { true },
            { reports += it },
        )

        /**
         * Runs on a daemon thread. accept throws once close shuts the server socket; runCatching
         * turns that into null, which ends the loop.
         */
        fun listen() = thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                scope.launch { mesh.accept(SocketByteStream(socket), ChatCarrier.LAN) }
            }
        }

        /**
         * Selects group g, as say and the other stores do, and writes a member row with the public
         * key of each listed side, including this side itself when it is listed.
         */
        suspend fun join(vararg others: Side) {
            store.select("g", 1L)
            for (o in others) db.chatDao().putMember(ChatMemberRow(id, o.id, "member", null, o.key.publicSpki.toBase64(), false))
        }
    }

    @After fun close() {
        scope.cancel()
        listOf(a, b, c, stranger).forEach { it.server.close(); it.db.close() }
    }

    /**
     * The id is the text's hash code as 16 hex digits, masked to 32 bits so negative codes print
     * unsigned; a hash of -1 gives m_00000000ffffffff. Every message has seq 1. The envelope names
     * author but is signed with from's key, which is how the forgery test makes b claim to be a.
     * poke("arrival") prompts the mesh to send the new local row.
     */
    private suspend fun say(from: Side, text: String, author: Side = from): String {
        val epoch = from.store.selection()!!.epoch
        val e = ChatEnvelope.Envelope(
            id = "m_%016x".format(text.hashCode().toLong() and 0xFFFFFFFFL), group = "g", from = author.id, epoch = epoch, seq = 1L,
            sentAtMs = System.currentTimeMillis(), kind = "text", text = text,
        )
        from.store.insert(
            ChatStore.Insert(
                id = e.id, groupId = "g", sender = author.id, epoch = epoch, authorSeq = 1L, kind = "text", sentAtMs = e.sentAtMs,
                envelope = ChatEnvelope.encode(e), sig = ChatEnvelope.signEnvelope(from.key, e), local = true, generation = 1L,
            ),
        )
        from.mesh.poke("arrival")
        return e.id
    }

    @Test fun aMessageSaidOfflineReachesTheNearbyPhoneAndComesBackAcked() = runBlocking {
        // a and b are members of the same group, and each side lists itself.
        a.join(a, b); b.join(a, b)
        a.peers = listOf(b); b.peers = listOf(a)
        // Only b listens, so a dials and b accepts.
        b.listen()
        a.mesh.start(); b.mesh.start()
        val id = say(a, "hello nearby")
        withTimeout(20_000) {
            // Waits for two things: b storing the message, and a recording b's ack of it.
            while (b.store.message(id) == null || !a.store.hasAck(b.id, id)) delay(50)
        }
        val got = b.store.message(id)!!
        assertEquals(a.id, got.sender)
        // via records the carrier the message arrived by.
        assertEquals("lan", got.via)
        assertEquals(setOf(a.id), b.mesh.connectedPeers.value)
    }

    @Test fun aMessageHopsOnThroughAPhoneInReachOfBoth() = runBlocking {
        // a and c are out of each other's reach; b sees both.
        for (s in listOf(a, b, c)) s.join(a, b, c)
        // b is the only side that lists, and is listed by, both a and c.
        a.peers = listOf(b); b.peers = listOf(a, c); c.peers = listOf(b)
        b.listen(); c.listen()
        listOf(a, b, c).forEach { it.mesh.start() }
        val id = say(a, "pass it on")
        withTimeout(20_000) { while (c.store.message(id) == null) delay(50) }
        assertEquals(a.id, c.store.message(id)!!.sender)
        // c's only connection is to b, so the message reached c through b.
        assertEquals(setOf(b.id), c.mesh.connectedPeers.value)
    }

    @Test fun aMessageForgedInAnotherMembersNameIsNotStored() = runBlocking {
        // a never runs here. c's roster holds a's real key, so b's signature cannot attest a
        // message that names a as its author.
        for (s in listOf(b, c)) s.join(a, b, c)
        b.peers = listOf(c)
        c.listen()
        b.mesh.start()
        // b signs, with its own key, a message that says it is from a.
        val id = say(b, "a said so", author = a)
        // Polls for c's report instead of sleeping a fixed time, then checks that nothing was
        // stored.
        withTimeout(20_000) { while (c.reports.none { it.startsWith("event=chat nearby message unattested") }) delay(50) }
        assertNull(c.store.message(id))
    }

    @Test fun aDeviceOutsideTheChannelGetsNoConnectionAndNoMessage() = runBlocking {
        // The stranger knows b's address and holds a's message, but b's roster has no key for it.
        b.join(a, b); stranger.join(stranger, b)
        stranger.peers = listOf(b)
        b.listen()
        stranger.mesh.start()
        val id = say(stranger, "let me in")
        // b refuses the incoming connection itself, so no message is stored and b lists no
        // connected peers.
        withTimeout(20_000) { while (b.reports.none { it.startsWith("event=chat nearby accept failed") }) delay(50) }
        assertNull(b.store.message(id))
        assertEquals(emptySet<String>(), b.mesh.connectedPeers.value)
    }
}
