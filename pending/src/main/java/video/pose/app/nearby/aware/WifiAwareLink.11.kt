package video.pose.app.nearby.aware

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.core.transfer.ByteStream

/**
 * Wi-Fi Aware (NAN) discovery and data transport, shared by camera and rider.
 */
@SuppressLint("MissingPermission")
class WifiAwareLink(
    context: Context,
) {
    /** Reported state, shown in the mode status card. */
    data class Status(
        val available: Boolean = false,
        val reason: String? = "not started",
        val pairingSupported: Boolean? = null,
        val publishing: Boolean = false,
        val subscribed: Boolean = false,
        val serverPort: Int = 0,
        val discoveredCameras: Int = 0,
        val riderNdps: Int = 0,
        val cameraNdps: Int = 0,
        val lastEvent: String? = null,
    )

    /** A discovered camera advert: the peer to request an NDP from and the camera's nonce. */
    private class Discovered(val peer: PeerHandle, val cameraNonce: ByteArray)

    /**
     * One per-peer NDP request. Kept in [ndps] keyed by [peerId] so that teardown can
     * hand its [callback] back to `unregisterNetworkCallback`.
     */
    private inner class PeerNdp(val peerId: String, val initiator: Boolean, val cameraHalf: Boolean) : CameraConnects.Path {
        /**
         * Reading this before it is assigned throws; teardown reads it inside runCatching, so an
         * NDP without a callback still gets torn down.
         */
        lateinit var callback: ConnectivityManager.NetworkCallback

        @Volatile var network: Network? = null

        override val ready = CompletableDeferred<Unit>()

        val release = PathRelease()

        override val held: Boolean
            get() = release.held

        /** The local NDP interface name. */
        @Volatile var iface: String? = null

        /** The peer's link-local IPv6 address. */
        @Volatile var peer: Inet6Address? = null

        @Volatile var addressed = false

        /** Set once the NDP is known to be dead. */
        @Volatile var lost = false

        /** Sockets opened over this NDP; closed when it is invalidated. */
        val streams: ConcurrentHashMap.KeySetView<Socket, Boolean> = ConcurrentHashMap.newKeySet()

        /** Elapsed-ms of the request, the zero of every event line. */
        val requestedAt: Long = SystemClock.elapsedRealtime()

        override val alive: Boolean
            get() = !lost

        /**
         * Only rider-half NDPs that are still usable count; a camera-half NDP never does.
         */
        override val ridersOwn: Boolean
            get() = !cameraHalf && usable

        /**
         * isCompleted is also true for a cancelled or failed ready, so isCancelled is checked too;
         * only a normal completion counts.
         */
        val usable: Boolean
            get() = !lost && ready.isCompleted && !ready.isCancelled

        /** Mark the NDP dead and close every socket on it. */
        fun invalidate() {
            // Set before the sockets close, so alive and usable already read false to anyone
            // racing with the close.
            lost = true
            // Each close is wrapped on its own, so one failing socket does not leave the rest
            // open.
            for (s in streams) runCatching { s.close() }
            streams.clear()
        }

        /** Trace one event for this NDP with its side and age. */
        fun tell(event: String) =
            trace(cameraHalf, peerId, "event=ndp $event side=${if (initiator) "initiator" else "responder"} ms=${SystemClock.elapsedRealtime() - requestedAt}")

        /** The peer address scoped to the NDP interface; the unscoped address when the
         *  interface is unknown, and null before the peer is known. */
        @Throws(UnknownHostException::class)
        fun scopedPeer(): Inet6Address? {
            val p = peer ?: return null
            val name = iface ?: return p
            // A lookup that fails or throws falls back to the unscoped address rather than failing
            // the connect.
            val nif = runCatching { NetworkInterface.getByName(name) }.getOrNull() ?: return p
            // A link-local IPv6 address needs its interface scope to route; this keeps the same
            // bytes and binds them to the NDP interface.
            return Inet6Address.getByAddress(null, p.address, nif)
        }

        fun newCallback(): ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) {
                // Capability updates without Wi-Fi Aware transport info are ignored.
                val ni = caps.transportInfo as? WifiAwareNetworkInfo ?: return
                network = net
                // Refreshed on every update and may go back to null; addressed stays true, so
                // ready is not completed again.
                peer = ni.peerIpv6Addr
                // The addressed event and completion of ready happen once, on the first update
                // that carries a peer address.
                if (!addressed && peer != null) {
                    addressed = true
                    tell("addressed")
                    ready.complete(Unit)
                }
            }

            override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) {
                iface = lp.interfaceName
            }

            override fun onLost(net: Network) {
                // onLost only marks the NDP dead and leaves its sockets open; the event is traced
                // only the first time.
                if (!lost) tell("ndpLost host-reason=bring-down")
                lost = true
            }

            // The request was never satisfied, so the NDP is invalidated and any sockets already
            // opened on it are closed.
            override fun onUnavailable() {
                tell("unavailable host-reason=request-dead")
                invalidate()
            }
        }
    }

    /** The camera's publish session; null when not publishing. */
    @Volatile private var publish: PublishDiscoverySession? = null

    /** The last advert published. */
    @Volatile private var publishedAdvert: ByteArray? = null

    /** Rider-side server socket; nulled by [tearDownLocked]. */
    @Volatile private var riderServer: ServerSocket? = null

    /** The rider's hooks into the link. */
    interface RiderSide {
        suspend fun matchAdvert(ssi: ByteArray): String?

        fun onAvailability(unavailableReason: String?)

        suspend fun connectMessage(cameraId: String, cameraNonce: ByteArray, riderNonce: ByteArray, riderPort: Int?): ByteArray

        fun onSighted(cameraId: String)

        suspend fun acceptedPort(cameraId: String, message: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray): Int?

        fun onOpportunity() {}

        fun onAccepted(cameraId: String) {}
    }

    /** The camera's answer to a rider's connect message. */
    class ConnectAnswer(val riderId: String, val accept: ByteArray, val riderPort: Int?)

    /** The camera's hooks into the link. */
    interface CameraSide {
        /** The advert bytes to publish. */
        suspend fun advert(): ByteArray

        /** Answers a rider's connect message received on [port]. */
        suspend fun answerConnect(message: ByteArray, port: Int): ConnectAnswer

        /** Whether [riderId] is already being served. */
        fun serving(riderId: String): Boolean = false

        /** One connection attempt from [riderId] ended. */
        fun attemptEnded(riderId: String, reason: String) {}

        /** Called before a connection from [riderId] is accepted. */
        suspend fun beforeAccept(riderId: String) {}

        /** Hands over one connected byte stream. */
        fun onStream(stream: ByteStream)
    }

    companion object {
        /** The runtime permission Wi-Fi Aware needs: NEARBY_WIFI_DEVICES on API 33+,
         *  fine location before that. */
        fun permission(): String = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
    }

    private val status: StateFlow<Status> = MutableStateFlow(Status())
    /**
     * Throws at construction if the system has no ConnectivityManager.
     */
    private val connectivity: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

    @Volatile private var subscribe: SubscribeDiscoverySession? = null

    @Volatile private var session: WifiAwareSession? = null

    @Volatile private var serverSocket: ServerSocket? = null

    /** Discovered camera adverts. */
    private val discovered = ConcurrentHashMap<String, Discovered>()

    private val cameraPorts = ConcurrentHashMap<String, Int>()

    /** Live NDP requests whose callbacks must be unregistered on teardown. */
    private val ndps = ConcurrentHashMap<String, PeerNdp>()

    /** Pending accept waits keyed by port. */
    private val pendingAccepts = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()

    /** Per-NDP data-plane connects. */
    private val connects = CameraConnects<PeerHandle, Socket>()

    internal fun tearDownLocked(reason: String) {
        for (ndp in ndps.values) {
            ndp.invalidate()  // poison before releasing the callback
            runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
            ndp.tell("down reason=teardown")
        }
        // Cleared only after the loop, so every callback is unregistered first.
        ndps.clear()
        connects.clear()
        runCatching { riderServer?.close() }
        riderServer = null
        cameraPorts.clear()
        // Fail pending accept attempts so they cannot wait forever after teardown.
        for (deferred in pendingAccepts.values) deferred.completeExceptionally(IOException(reason))
        // Cleared after failing, so no waiter is left in the map without an outcome.
        pendingAccepts.clear()
        discovered.clear()
        // Close discovery roles to stop accepting callbacks.
        runCatching { publish?.close() }
        // Each close is separately guarded, so a failure on one discovery session does not keep
        // the other open.
        runCatching { subscribe?.close() }
        publish = null
        subscribe = null
        publishedAdvert = null
        // The attach session is closed after the publish and subscribe sessions opened on it.
        runCatching { session?.close() }
        session = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Reports the link as unavailable, with the teardown reason.
        publishStatus(false, reason)
    }
}
