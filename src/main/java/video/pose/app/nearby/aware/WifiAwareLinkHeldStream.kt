/*
 * Wraps a socket stream on one Aware path so that each read and write first checks the path is
 * alive, throwing IllegalStateException once it is lost. The shared flag makes close run once: it
 * closes the socket, drops it from the path's streams, returns the hold and asks the link to
 * release the path.
 */
package video.pose.app.nearby.aware

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.transfer.ByteStream

internal class WifiAwareLinkHeldStream(private val bytesStream: SocketByteStream, private val ndp: WifiAwareLink.PeerNdp, private val closed: AtomicBoolean, private val socket: Socket, private val token: AutoCloseable, private val link: WifiAwareLink) : ByteStream {
        override suspend fun write(bytes: ByteArray) { check(ndp.alive); bytesStream.write(bytes) }
        
        override suspend fun readExact(n: Int): ByteArray { check(ndp.alive); return bytesStream.readExact(n) }
        
        override suspend fun close() {
            if (!closed.compareAndSet(false, true)) return
            runCatching { socket.close() }
            ndp.streams.remove(socket)
            token.close()
            link.release(ndp, "stream_gone")
        }
    }
