package video.pose.app.nearby.aware

import android.net.Network
import android.os.Build
import java.io.IOException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.transfer.ByteStream

class WifiAwareLink {
    private val ndps = ConcurrentHashMap<String, PeerNdp>()

    companion object {
        // From API 33, Aware needs NEARBY_WIFI_DEVICES; before that, fine location.
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= 33) "android.permission.NEARBY_WIFI_DEVICES"
            else "android.permission.ACCESS_FINE_LOCATION"
    }

    @Throws(IOException::class)
    private fun heldStream(
        socket: Socket,
        captured: PeerNdp? = null,
        held: AutoCloseable? = null,
    ): ByteStream {
        // Drops the IPv6 scope suffix so "fe80::1%aware0" and "fe80::1" compare equal.
        val remote = socket.inetAddress?.hostAddress?.substringBefore('%')
        // Checking the path and taking its hold under one lock stops a replacement from slipping
        // in between.
        val (path, hold) = synchronized(ndps) {
            val selected = captured ?: ndps.values.firstOrNull {
                it.alive && it.peer?.hostAddress?.substringBefore('%') == remote
            } ?: throw IOException("stream has no current Aware path")
            // Validate the path and take its hold under the ndps lock.
            if (!selected.alive || ndps[selected.peerId] !== selected) {
                throw IOException("Aware path was replaced")
            }
            // A hold passed by the caller is reused, not doubled; either way this stream now owns
            // it.
            selected to (held ?: selected.release.hold())
        }
        val connection = try {
            SocketByteStream(socket, 20_000)
        } catch (failure: Exception) {
            // Without this, a failed wrap would keep the path held forever.
            hold.close()
            throw failure
        }
        path.streams.add(socket)
        // Re-checked after registering, so a teardown running concurrently either sees this socket
        // or is seen here.
        if (!path.alive) {
            path.streams.remove(socket)
            socket.close()
            hold.close()
            throw IOException("Aware path was lost")
        }
        val released = AtomicBoolean(false)
        return object : ByteStream by connection {
            override suspend fun close() {
                // Makes close idempotent, so the hold is released exactly once.
                if (!released.compareAndSet(false, true)) return
                path.streams.remove(socket)
                runCatching { connection.close() }
                runCatching { socket.close() }
                hold.close()
            }
        }
    }

    private suspend fun dial(network: Network, address: Inet6Address, port: Int): Socket {
        val socket = try {
            network.socketFactory.createSocket()
        } catch (e: Exception) {
            throw IOException("socket", e)
        }
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { socket.close() } }
            // Blocking connect runs on the IO pool, off the caller's thread.
            Dispatchers.IO.asExecutor().execute {
                runCatching {
                    socket.connect(InetSocketAddress(address, port), 8_000)
                    socket.tcpNoDelay = true
                    socket.soTimeout = normalCallTimeoutMillis
                }.fold({ cont.resume(socket) }, { error ->
                    runCatching { socket.close() }
                    cont.resumeWithException(IOException("connect", error))
                })
            }
        }
    }
}
