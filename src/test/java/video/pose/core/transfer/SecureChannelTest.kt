/*
 * Connects two SecureChannel ends over in-memory byte pipes. When both sides hold the same
 * long-term key, the handshake completes, a raw frame arrives intact, and the accepting side
 * learns the rider's id. When the accepting side looks up a random key instead, connect fails and
 * accept throws HandshakeException.
 */
package video.pose.core.transfer

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.crypto.Crypto

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecureChannelTest {
    /** One direction of bytes between the two ends. */
    private class Pipe(val inbox: Channel<Byte>, val outbox: Channel<Byte>) : ByteStream {
        /**
         * Bytes go one at a time into the other end's channel.
         */
        override suspend fun write(bytes: ByteArray) = bytes.forEach { outbox.send(it) }
        /**
         * Suspends until n bytes have arrived.
         */
        override suspend fun readExact(n: Int) = ByteArray(n).also { for (i in 0 until n) it[i] = inbox.receive() }
        override suspend fun close() { outbox.close() }
    }

    /**
     * Crosses two unlimited channels so each end's outbox is the other's inbox, and writes never
     * suspend.
     */
    private fun pair(): Pair<ByteStream, ByteStream> {
        val a = Channel<Byte>(Channel.UNLIMITED); val b = Channel<Byte>(Channel.UNLIMITED)
        return Pipe(a, b) to Pipe(b, a)
    }

    @Test
    fun peersWithTheSameLtkExchangeFramesAndAWrongLtkFailsTheHandshake() = runBlocking {
        val ltk = Crypto.randomBytes(32)
        val (rider, camera) = pair()
        // accept runs concurrently, because both ends must trade handshake messages. The key
        // lookup answers ltk only for rider-1.
        val accepted = async { SecureChannel.accept(camera, "camera-1", { if (it == "rider-1") ltk else null }) }
        val client = SecureChannel.connect(rider, "rider-1", "camera-1", "session-1", ltk)
        val server = accepted.await()
        client.sendRaw("hello".encodeToByteArray())
        assertArrayEquals("hello".encodeToByteArray(), server.receiveRaw())
        assertEquals("rider-1", server.peerDeviceId)

        val (rider2, camera2) = pair()
        val refused = async {
            // Closing camera2 after accept fails closes the rider's inbox, so connect fails on its
            // next read instead of waiting.
            runCatching { SecureChannel.accept(camera2, "camera-1", { Crypto.randomBytes(32) }) }.also { camera2.close() }
        }
        // The rider's correct ltk does not help when the camera side looked up a different key.
        assertTrue(runCatching { SecureChannel.connect(rider2, "rider-1", "camera-1", "session-1", ltk) }.isFailure)
        assertTrue(refused.await().exceptionOrNull() is SecureChannel.HandshakeException)
    }
}
