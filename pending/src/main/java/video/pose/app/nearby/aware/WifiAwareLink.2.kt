package video.pose.app.nearby.aware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import video.pose.core.transfer.ByteStream

class WifiAwareLink(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selfId: () -> String,
    private val serviceName: String,
    private val wanted: () -> Boolean = { true },
) {
    // Callbacks for the rider role; onAccepted and onOpportunity default to doing nothing.
    interface RiderSide {
        fun onAvailability(unavailableReason: String?)
        fun onSighted(cameraId: String)
        suspend fun matchAdvert(ssi: ByteArray): String
        suspend fun connectMessage(
            cameraId: String,
            cameraNonce: ByteArray,
            riderNonce: ByteArray,
            riderPort: Int?,
        ): ByteArray

        fun onAccepted(cameraId: String) {}
        fun onOpportunity() {}
        suspend fun acceptedPort(
            cameraId: String,
            message: ByteArray,
            cameraNonce: ByteArray,
            riderNonce: ByteArray,
        ): Int
    }

    // Pairs the peer's handle with the nonce the camera sent, kept per camera id.
    private class Discovered(val peer: PeerHandle, val cameraNonce: ByteArray)

    @Volatile
    var rider: RiderSide? = null

    @Volatile
    var reverseDial: Boolean = true

    // The gate gets a closer so any socket it discards is shut rather than leaked.
    private val reverse = ReverseGate<Socket>({ socket -> runCatching { socket.close() } })

    // Callbacks for the camera role; serving defaults to false, so without an override drop is
    // never blocked by it.
    interface CameraSide {
        suspend fun advert(): ByteArray
        suspend fun answerConnect(message: ByteArray, port: Int): ConnectAnswer
        suspend fun beforeAccept(riderId: String) {}
        fun onStream(stream: ByteStream)
        fun attemptEnded(riderId: String, reason: String) {}
        fun serving(riderId: String): Boolean = false
    }

    @Volatile
    var camera: CameraSide? = null

    @Volatile
    private var lastRediscoverAt = 0L
    @Volatile
    private var lastReattachAt = 0L
    @Volatile
    private var establishFailures = 0

    @Volatile
    var onTrace: ((Boolean, String, String) -> Unit)? = null

    @Volatile
    private var publish: PublishDiscoverySession? = null
    @Volatile
    private var publishedAdvert: ByteArray? = null
    @Volatile
    private var riderServer: ServerSocket? = null
    @Volatile
    private var serverSocket: ServerSocket? = null
    @Volatile
    private var session: WifiAwareSession? = null
    @Volatile
    private var subscribe: SubscribeDiscoverySession? = null

    private var tickJob: Job? = null

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    private val manager: WifiAwareManager? =
        if (context.packageManager.hasSystemFeature("android.hardware.wifi.aware")) {
            context.getSystemService(WifiAwareManager::class.java)
        } else {
            null
        }
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val thread = HandlerThread("wifi-aware").apply { start() }
    private val handler = Handler(thread.looper)
    private val attachMutex = Mutex()
    private val attachRetry = AwareAttachRetry()

    // Set while a refresh triggered by a state broadcast is pending, so bursts collapse into one.
    private val stateRefreshQueued = AtomicBoolean(false)
    private val msgIds = AtomicInteger(1)
    private val discovered = ConcurrentHashMap<String, Discovered>()
    private val ndps = ConcurrentHashMap<String, PeerNdp>()
    private val cameraPorts = ConcurrentHashMap<String, Int>()
    private val pendingAccepts = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()
    private val openLocks = ConcurrentHashMap<String, Mutex>()

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (!stateRefreshQueued.compareAndSet(false, true)) return
            scope.launch {
                // The flag is cleared before rediscovering, so a broadcast that arrives during the
                // refresh queues one more refresh instead of being lost.
                stateRefreshQueued.set(false)
                rediscover("Wi-Fi Aware state changed")
            }
        }
    }

    private val connects = CameraConnects(
        object : CameraConnects.Port<PeerHandle, Socket> {
            override fun path(peerId: String): CameraConnects.Path? = ndps[peerId]

            override fun drop(peerId: String, reason: String) {
                // The lock only guards the check-and-remove; remove(peerId, ndp) drops just the
                // instance read here, so a newer path stored for the same peer in the meantime is
                // left alone. Unregistering and telling happen after the lock is released.
                val ndp = synchronized(ndps) {
                    val ndp = ndps[peerId]
                    // A held path or one the camera is still serving stays up.
                    if (ndp == null || ndp.held || camera?.serving(peerId) == true || !ndps.remove(peerId, ndp)) {
                        return
                    }
                    ndp.invalidate()
                    ndp
                }
                // unregisterNetworkCallback throws if the callback is no longer registered, so a
                // failure here must not stop the drop.
                runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
                ndp.tell("down reason=$reason")
                publishStatus(_status.value.available, _status.value.reason)
            }

            override fun request(peerId: String, handle: PeerHandle): Boolean {
                // WifiAwareNetworkSpecifier.Builder needs API 29, so older systems never request a
                // data path.
                if (Build.VERSION.SDK_INT < 29) return false
                // The side with the smaller id initiates the data path as subscriber.
                if (selfId() < peerId) {
                    val sub = subscribe
                    val theirs = discovered[peerId]
                    // Initiating needs both our subscribe session and a discovery of this peer;
                    // without them a rediscovery is asked for and the request reports failure.
                    if (sub == null || theirs == null) {
                        note("cannot initiate to ${peerId.take(8)} yet: not discovered")
                        rediscover("CONNECT from undiscovered ${peerId.take(8)}")
                        return false
                    }
                    // The specifier uses the handle from our own subscribe session, because the
                    // handle passed in arrived through the publish session and a handle only works
                    // with the session that produced it.
                    val specifier = WifiAwareNetworkSpecifier.Builder(sub, theirs.peer).build()
                    requestNdp(peerId, true, specifier, true)
                } else {
                    // The responder answers on the publish session, using the handle the peer's
                    // message came in on.
                    val pub = publish ?: return false
                    val specifier = WifiAwareNetworkSpecifier.Builder(pub, handle).build()
                    requestNdp(peerId, false, specifier, true)
                }
                return true
            }

            override fun accept(handle: PeerHandle, message: ByteArray) {
                // Dropped without a send when no publish session exists.
                publish?.sendMessage(handle, msgIds.incrementAndGet(), message)
            }

            override suspend fun dial(peerId: String, riderPort: Int): Socket {
                val ndp = ndps[peerId] ?: throw IOException("no data path")
                val network = ndp.network ?: throw IOException("no network")
                val address = ndp.scopedPeer() ?: throw IOException("no peer address")
                return this@WifiAwareLink.dial(network, address, riderPort)
            }

            override fun stream(stream: Socket) {
                // If wrapping the socket fails or no camera side is set, the socket is closed here
                // so it is not left open.
                val bytes = runCatching { heldStream(stream) }.getOrNull()
                if (bytes != null) {
                    val side = camera?.also { it.onStream(bytes) }
                    // Only a delivered stream returns early; every other path falls through to
                    // close.
                    if (side != null) return
                }
                runCatching { stream.close() }
            }

            override suspend fun before(peerId: String) {
                camera?.beforeAccept(peerId)
            }

            override fun ended(peerId: String, reason: String) {
                trace(true, peerId, "event=attempt ended reason=$reason")
                camera?.attemptEnded(peerId, reason)
            }

            override fun serving(peerId: String): Boolean = camera?.serving(peerId) == true
        },
        scope,
        { reverseDial },
        { peer, line -> trace(true, peer, line) },
    )

    private fun trace(cameraHalf: Boolean, peerId: String, line: String) {
        onTrace?.invoke(cameraHalf, peerId, line)
    }

    companion object {
        private const val ACCEPT_TIMEOUT_MS = 9_000L
        private const val IDLE_TICK_MS = 60_000L
        private const val MAX_CAMERA_NDPS = 7
        private const val NDP_TIMEOUT_MS = 12_000L
        private const val READ_TIMEOUT_MS = 20_000
        const val REASON_DENIED = "Nearby Wi-Fi devices are blocked by the system"
        const val REASON_DISCOVERY = "Wi-Fi Aware discovery is not up"
        const val REASON_IDLE = "not needed now"
        const val REASON_PERMISSION = "Nearby Wi-Fi devices permission is off"
        private const val REATTACH_AFTER_FAILURES = 3
        private const val REATTACH_MIN_INTERVAL_MS = 60_000L
        private const val REDISCOVER_MIN_INTERVAL_MS = 10_000L
        private const val STREAM_WAIT_MS = 9_000L
        private const val TCP_CONNECT_TIMEOUT_MS = 5_000
        private const val TICK_MS = 15_000L

        /**
         * From API 33 Wi-Fi Aware needs NEARBY_WIFI_DEVICES; earlier releases require fine
         * location instead.
         */
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= 33) {
                "android.permission.NEARBY_WIFI_DEVICES"
            } else {
                "android.permission.ACCESS_FINE_LOCATION"
            }
    }
}
