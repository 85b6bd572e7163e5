package video.pose.app.nearby.aware

import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.transfer.ByteStream

class WifiAwareLink {
    @Volatile private var establishFailures = 0
    @Volatile private var riderServer: ServerSocket? = null
    @Volatile private var reverseDial = false
    private val reverse = ReverseGate<Socket>()
    private val ndps = ConcurrentHashMap<String, PeerNdp>()
    private val cameraPorts = ConcurrentHashMap<String, Int>()
    private val openLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Opens a byte stream to [cameraId]: reuses a usable data path or establishes one,
     * then races a TCP dial against a reverse connection from the camera.
     */
    suspend fun openStream(cameraId: String): ByteStream {
        unavailableReason()?.let { throw IOException(it) }
        if (Build.VERSION.SDK_INT < 29) {
            throw IOException("Wi-Fi Aware needs Android 10")
        }
        // One open at a time per camera.
        val mutex = openLocks.computeIfAbsent(cameraId) { Mutex() }
        return mutex.withLock {
            ndps[cameraId]?.release?.use()
            // The hold keeps the data path up until the stream takes it over.
            var held: AutoCloseable? = null
            var heldNdp: PeerNdp? = null
            val waiter = if (reverseDial && riderServer != null) {
                reverse.expect(cameraId) { ndps[cameraId]?.peer?.hostAddress }
            } else {
                null
            }
            var socket: Socket? = null
            try {
                var reversed = false
                val ready = ndps[cameraId]?.takeIf { it.usable }
                val knownPort = cameraPorts[cameraId]
                val (ndp, port) = if (ready != null && knownPort != null) {
                    ready to knownPort
                } else {
                    try {
                        val result = establish(cameraId, waiter != null) { captured ->
                            if (heldNdp !== captured) {
                                held?.close()
                                heldNdp = captured
                                held = captured.release.hold()
                            }
                        }
                        establishFailures = 0
                        // The reverse connection only counts when this call established the path
                        // with a waiter; a reused path races the dial alone.
                        reversed = waiter != null
                        result
                    } catch (e: IOException) {
                        onEstablishFailed(e)
                        throw e
                    }
                }
                // Covers a reused path or one establish returned without passing to the callback.
                if (heldNdp !== ndp) {
                    heldNdp = ndp
                    held = ndp.release.hold()
                }
                ndp.release.use()
                val network = ndp.network ?: throw IOException("Wi-Fi Aware network missing")
                val address = ndp.scopedPeer() ?: throw IOException("Wi-Fi Aware peer address missing")
                val startedAt = SystemClock.elapsedRealtime()
                fun since(): Long = SystemClock.elapsedRealtime() - startedAt
                trace(false, cameraId, "event=tcp dial side=rider port=$port reverse=$reversed")
                val won = StreamRace.first(
                    { dial(network, address, port) },
                    if (reversed) waiter else null,
                    if (reversed) 9000L else 5500L,
                    { loser -> runCatching { loser.close() } },
                    { way -> trace(false, cameraId, "event=tcp race side=rider way=$way ms=${since()}") },
                )
                if (won == null) {
                    // The two-argument remove drops the port only if it still maps to this one, so
                    // a newer port recorded meanwhile is kept.
                    cameraPorts.remove(cameraId, port)
                    release(ndp, "released_no_stream")
                    trace(false, cameraId, "event=tcp failed side=rider ms=${since()} reason=no_stream")
                    throw IOException("Wi-Fi Aware TCP stream did not come up")
                }
                socket = won.first
                trace(false, cameraId, "event=tcp connected side=rider way=${won.second} ms=${since()}")
                // Ownership of the hold passes to the stream here; nulling it keeps the finally
                // block from closing it or releasing the data path.
                val stream = heldStream(won.first, ndp, checkNotNull(held))
                held = null
                stream
            } finally {
                if (waiter != null) {
                    // The socket is null on failure.
                    reverse.done(cameraId, waiter, socket)
                }
                held?.close()
                // A hold still set means no stream took over, so the data path is released as a
                // failed acquire.
                if (held != null) {
                    heldNdp?.let { release(it, "acquire_failed") }
                }
            }
        }
    }
}
