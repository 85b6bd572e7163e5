package video.pose.app.nearby.aware

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.transfer.ByteStream

class WifiAwareLink(private val context: Context, private val io: CoroutineScope) {

    companion object {
        /** The permission Aware needs at runtime. ACCESS_FINE_LOCATION before Android
         *  13; NEARBY_WIFI_DEVICES from 13 on. */
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
    }

    /** The camera's half of the link. */
    interface CameraSide {
        suspend fun advert(): ByteArray
        /** Whether the camera is serving this rider; such responder paths are not trimmed. */
        fun serving(riderId: String): Boolean = false
        /** A CONNECT arrived. Decide and answer; null leaves it ignored. */
        suspend fun answerConnect(message: ByteArray, port: Int): ConnectAnswer?
        /** Admitted and SETUP processed; start the stream loop on this socket. */
        fun onStream(stream: ByteStream)
        /** An attempt for this rider ended without its path, for the given reason. */
        fun attemptEnded(riderId: String, reason: String) = Unit
        suspend fun beforeAccept(riderId: String) = Unit
    }

    class ConnectAnswer(val riderId: String, val accept: ByteArray, val riderPort: Int?)

    /**
     * Network callbacks are delivered on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    internal val attachMutex = Mutex()

    internal val ndps = ConcurrentHashMap<String, PeerNdp>()

    internal val connectivity: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    internal val connects: CameraConnects<PeerHandle, Socket>

    @Volatile internal var publish: PublishDiscoverySession? = null
    @Volatile internal var serverSocket: ServerSocket? = null
    @Volatile private var camera: CameraSide? = null

    /** Returns the live, held path for [peerId], or registers a new Aware network
     *  request for it. [claimed] runs on the returned path while [ndps] is locked. */
    private fun requestNdp(
        peerId: String,
        initiator: Boolean,
        specifier: WifiAwareNetworkSpecifier,
        cameraSide: Boolean,
        claimed: (PeerNdp) -> Unit = {},
    ): PeerNdp = synchronized(ndps) {
        val current = ndps[peerId]
        // Only a live, held path is reused; anything else is replaced by a new request below.
        if (current != null && current.alive && current.held) {
            claimed(current)
            return@synchronized current
        }
        /* Responders that are neither held nor served are trimmed before the budget check. */
        if (!initiator) trimResponders()
        // Seven paths at most; replacing an existing entry for this peer does not count against
        // the budget.
        if (ndps.size >= 7 && !ndps.containsKey(peerId))
            throw IOException("Aware path budget is full")
        val fresh = PeerNdp(peerId, initiator, cameraSide)
        fresh.callback = fresh.newCallback()
        // A stale entry is swapped out and its callback unregistered, so it cannot report on the
        // fresh path.
        ndps.put(peerId, fresh)?.let { old ->
            old.invalidate(); runCatching { connectivity.unregisterNetworkCallback(old.callback) }
        }
        // Runs while still locked and before the request is registered, so callers see the entry
        // before any callback fires.
        claimed(fresh)
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()
        try {
            // Initiator requests give up after 12000 ms; responder requests stay open until
            // released or trimmed.
            if (initiator) connectivity.requestNetwork(request, fresh.callback, handler, 12000)
            else connectivity.requestNetwork(request, fresh.callback, handler)
        } catch (t: SecurityException) {
            // Removes only if the map still holds this entry, leaving a newer request for the peer
            // in place.
            ndps.remove(peerId, fresh); fresh.invalidate()
            throw IOException("Nearby Wi-Fi devices are blocked by the system", t)
        }
        fresh.tell("requested")
        fresh
    }

    private suspend fun awaitReady(ndp: PeerNdp): PeerNdp {
        val ok = try {
            withTimeoutOrNull(12000L) { ndp.awaitReady() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (ok == null) {
            release(ndp, "ready_timeout")
            throw IOException("Wi-Fi Aware data path did not come up")
        }
        return ndp
    }

    /** A rider sent CONNECT. The camera answers it and the path back to the rider is
     *  connected; a refused path ends that rider's attempt. */
    internal suspend fun onConnect(peer: PeerHandle, message: ByteArray) {
        // Aware data paths through WifiAwareNetworkSpecifier need API 29.
        if (Build.VERSION.SDK_INT < 29) return
        val side = camera ?: return
        if (publish == null) return
        val port = serverSocket?.localPort ?: return
        // A throwing answerConnect is treated like null and the CONNECT is ignored.
        val answer = runCatching { side.answerConnect(message, port) }.getOrNull()
        if (answer == null) {
            note("ignored unrecognised CONNECT")
            return
        }
        try {
            connects.connect(answer.riderId, peer, answer.accept, answer.riderPort)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            side.attemptEnded(answer.riderId, "path_refused")
        }
        // Only the first 8 characters of the rider id are logged.
        note("accepted CONNECT from ${answer.riderId.take(8)} port=$port")
        publishStatus(true, null)
    }

    /** Frees enough releasable responder paths to leave room for one more. */
    private fun trimResponders() {
        val responders = ndps.values.filter { !it.initiator }
        if (responders.size < 7) return
        val releasable = responders.filter { !it.held && camera?.serving(it.peerId) != true }
        // Example: with 8 responders, 8 - 7 + 1 = 2 releasable ones are freed, leaving 6. Fewer
        // are freed if fewer are releasable.
        for (ndp in releasable.take(responders.size - 7 + 1)) {
            if (ndps.remove(ndp.peerId, ndp)) {
                ndp.invalidate()
                runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
                ndp.tell("down reason=trimmed")
            }
        }
    }

    private suspend fun tearDown(reason: String) {
        attachMutex.withLock { tearDownLocked(reason) }
    }

}
