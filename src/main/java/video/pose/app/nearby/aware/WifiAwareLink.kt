/*
 * Runs one phone's side of a Wi-Fi Aware link as camera, rider or both. A periodic refresh
 * attaches a session, opens listener sockets and keeps publish and subscribe discovery up while
 * the link is wanted, and tears everything down when it is not. Riders learn cameras from
 * subscribe adverts, send a CONNECT follow-up, wait for a verified ACCEPT, then bring up a
 * per-peer data path (NDP) and race a TCP dial against a reverse connection from the camera.
 * Session and discovery changes are serialised by attachMutex, while compound NDP map changes
 * synchronise on the map itself. Streams hold their path, so a release only drops it once nothing
 * rides it.
 */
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
import android.Manifest
import android.annotation.SuppressLint
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PublishConfig
import android.os.Looper
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import android.net.wifi.aware.SubscribeConfig
import kotlinx.coroutines.SupervisorJob
import video.pose.core.nearby.AwareDiscovery
import android.net.Network
import java.net.Inet6Address
import java.net.InetSocketAddress
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import video.pose.app.nearby.lan.SocketByteStream
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.CancellationException
import android.net.LinkProperties
import android.net.wifi.aware.WifiAwareNetworkInfo
import java.net.NetworkInterface
import java.net.UnknownHostException

// Starts an Aware session and waits for it; a missing permission or a null session becomes an error result
internal suspend fun <T : Any> awareStart(start: () -> Unit, await: suspend () -> T?): AwareStart<T> {
    // start runs outside await, so only a SecurityException thrown while registering becomes the
    // denied result; exceptions from await propagate to the caller.
    try {
        start()
    } catch (denied: SecurityException) {
        return AwareStart(null, "Nearby Wi-Fi devices are blocked by the system", denied.message)
    }
    // A null from await, such as a timed-out or failed start, yields the discovery reason with no
    // detail; callers test reason, not session, to spot failure.
    val session = await() ?: return AwareStart(null, "Wi-Fi Aware discovery is not up")
    return AwareStart(session, null)
}

/**
 * All Aware and network callbacks arrive on this instance's own handler thread. When wanted
 * returns false, refresh tears down with REASON_IDLE and the tick slows to IDLE_TICK_MS.
 */
class WifiAwareLink(
    private val context: Context,
    internal val scope: CoroutineScope,
    private val selfId: () -> String,
    private val serviceName: String,
    private val wanted: () -> Boolean = { true },
) {
    // matchAdvert turns an advert's service info into a camera id, and null ignores the advert;
    // connectMessage builds CONNECT, and null means not paired; acceptedPort checks an ACCEPT
    // against both nonces and yields the camera's port or null.
    interface RiderSide {
        fun onAvailability(unavailableReason: String?)
        fun onSighted(cameraId: String)
        suspend fun matchAdvert(ssi: ByteArray): String?
        suspend fun connectMessage(
            cameraId: String,
            cameraNonce: ByteArray,
            riderNonce: ByteArray,
            riderPort: Int?,
        ): ByteArray?

        fun onAccepted(cameraId: String) {}
        /**
         * Called after a refresh that left both publish and subscribe without an error.
         */
        fun onOpportunity() {}
        suspend fun acceptedPort(
            cameraId: String,
            message: ByteArray,
            cameraNonce: ByteArray,
            riderNonce: ByteArray,
        ): Int?
    }

    // The handle is where CONNECT is sent; the nonce from the advert is passed to connectMessage
    // and acceptedPort.
    internal class Discovered(val peer: PeerHandle, val cameraNonce: ByteArray)

    // A non-null rider lets refresh open the rider listener and subscribe session; with it null,
    // onAdvert ignores adverts and establish throws, but what is already open stays open.
    @Volatile
    var rider: RiderSide? = null

    // When true and the rider listener is open, openStream registers a reverse waiter and offers
    // the listener port in CONNECT; the camera connect handler also reads it.
    @Volatile
    var reverseDial: Boolean = true

    // openStream registers with expect and finishes with done for each camera it waits on; the
    // lambda given here closes a socket.
    internal val reverse = ReverseGate<Socket>({ socket -> runCatching { socket.close() } })

    // advert supplies the publish payload; answerConnect maps a CONNECT to rider id, ACCEPT bytes
    // and rider port, or null to ignore it; serving keeps a rider's path from being dropped or
    // trimmed.
    interface CameraSide {
        suspend fun advert(): ByteArray
        suspend fun answerConnect(message: ByteArray, port: Int): ConnectAnswer?
        suspend fun beforeAccept(riderId: String) {}
        fun onStream(stream: ByteStream)
        fun attemptEnded(riderId: String, reason: String) {}
        fun serving(riderId: String): Boolean = false
    }

    @Volatile
    var camera: CameraSide? = null

    // Elapsed-realtime stamps that limit rediscover to once per 10 s and forced re-attaches to
    // once per 60 s.
    @Volatile
    private var lastRediscoverAt = 0L
    @Volatile
    private var lastReattachAt = 0L
    // Unexpected establish failures since the last success or forced re-attach; reaching three
    // with no active paths triggers a re-attach.
    @Volatile
    private var establishFailures = 0

    // The Boolean is true for camera-half lines and false for rider-half lines; the String before
    // the line is the peer id.
    @Volatile
    var onTrace: ((Boolean, String, String) -> Unit)? = null

    // These handles are mostly swapped under attachMutex but read without it from callbacks,
    // establish and openStream, hence volatile.
    @Volatile
    internal var publish: PublishDiscoverySession? = null
    @Volatile
    internal var publishedAdvert: ByteArray? = null
    @Volatile
    internal var riderServer: ServerSocket? = null
    @Volatile
    internal var serverSocket: ServerSocket? = null
    @Volatile
    internal var session: WifiAwareSession? = null
    @Volatile
    internal var subscribe: SubscribeDiscoverySession? = null

    private var tickJob: Job? = null

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    // Null when the device lacks the Aware feature; unavailableReason then reports it and attach
    // never runs.
    private val manager: WifiAwareManager? =
        if (context.packageManager.hasSystemFeature("android.hardware.wifi.aware")) {
            context.getSystemService(WifiAwareManager::class.java)
        } else {
            null
        }
    internal val connectivity: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    // Attach, discovery and network callbacks are all delivered on this thread rather than on the
    // coroutine scope.
    private val thread = HandlerThread("wifi-aware").apply { start() }
    private val handler = Handler(thread.looper)
    // Serialises refresh, rediscover, teardown and forced re-attach so session, publish and
    // subscribe change one at a time.
    internal val attachMutex = Mutex()
    // refresh tries a new attach only when this allows it at the current elapsed time; failures
    // and success are reported to it.
    private val attachRetry = AwareAttachRetry()

    // Set while a refresh triggered by a state broadcast is pending, so bursts collapse into one.
    internal val stateRefreshQueued = AtomicBoolean(false)
    // Ids only label outgoing follow-ups; the first one sent is 2.
    private val msgIds = AtomicInteger(1)
    // Cameras seen in adverts, keyed by camera id; cleared on teardown and on termination of the
    // current subscribe.
    internal val discovered = ConcurrentHashMap<String, Discovered>()
    // Data paths keyed by peer id; check-then-remove and replace steps run in synchronized(ndps)
    // so a newer path is never removed by a stale decision.
    internal val ndps = ConcurrentHashMap<String, PeerNdp>()
    // Camera listener port from the last verified ACCEPT; together with a usable path it lets
    // openStream skip the CONNECT exchange.
    private val cameraPorts = ConcurrentHashMap<String, Int>()
    // ACCEPT waiters keyed by the peer handle's hashCode; the subscribe callback completes them
    // and teardown fails them.
    internal val pendingAccepts = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()
    // One mutex per camera id, created on first open and kept afterwards.
    private val openLocks = ConcurrentHashMap<String, Mutex>()

    // Broadcast bursts collapse: while a launched refresh has not started, later broadcasts are
    // dropped. The flag clears as soon as the coroutine runs, and rediscover's 10 s limit absorbs
    // any further triggers.
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (!stateRefreshQueued.compareAndSet(false, true)) return
            scope.launch {
                stateRefreshQueued.set(false)
                rediscover("Wi-Fi Aware state changed")
            }
        }
    }

    // Camera-half connect handling; the Port below is its view of this link's paths, discovery
    // roles and camera hooks.
    internal val connects = CameraConnects(
        object : CameraConnects.Port<PeerHandle, Socket> {
            override fun path(peerId: String): CameraConnects.Path? = ndps[peerId]

            override fun drop(peerId: String, reason: String) {
                // The check and removal share the ndps lock with requestNdp and dropReleased;
                // remove(peerId, ndp) only removes this exact instance, so a path replaced
                // meanwhile is left alone.
                val ndp = synchronized(ndps) {
                    val ndp = ndps[peerId]
                    // A held path or one the camera is still serving stays up.
                    if (ndp == null || ndp.held || camera?.serving(peerId) == true || !ndps.remove(peerId, ndp)) {
                        return
                    }
                    ndp.invalidate()
                    ndp
                }
                // Unregistering runs outside the lock; runCatching covers a callback the platform
                // no longer knows.
                runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
                ndp.tell("down reason=$reason")
                publishStatus(_status.value.available, _status.value.reason)
            }

            override fun request(peerId: String, handle: PeerHandle): Boolean {
                // Network specifiers need API 29, so below it no path is requested.
                if (Build.VERSION.SDK_INT < 29) return false
                // The side with the smaller id initiates the data path as subscriber.
                if (selfId() < peerId) {
                    val sub = subscribe
                    val theirs = discovered[peerId]
                    // The initiator needs the camera's handle from its own subscribe, not the
                    // handle the CONNECT came on; lacking it, a rediscover is asked for instead.
                    if (sub == null || theirs == null) {
                        note("cannot initiate to ${peerId.take(8)} yet: not discovered")
                        rediscover("CONNECT from undiscovered ${peerId.take(8)}")
                        return false
                    }
                    val specifier = WifiAwareNetworkSpecifier.Builder(sub, theirs.peer).build()
                    // Example: selfId "a1" and peer "b7" compare "a1" < "b7", so this side
                    // requests via subscribe as initiator, and the peer takes the else branch as
                    // responder.
                    requestNdp(peerId, true, specifier, true)
                } else {
                    val pub = publish ?: return false
                    val specifier = WifiAwareNetworkSpecifier.Builder(pub, handle).build()
                    requestNdp(peerId, false, specifier, true)
                }
                return true
            }

            override fun accept(handle: PeerHandle, message: ByteArray) {
                // ACCEPT goes back on the publish session to the handle the CONNECT came from;
                // with no publish it is not sent.
                publish?.sendMessage(handle, msgIds.incrementAndGet(), message)
            }

            override suspend fun dial(peerId: String, riderPort: Int): Socket {
                // Dials the rider's listener over the NDP, using the peer's link-local address
                // scoped to the NDP interface.
                val ndp = ndps[peerId] ?: throw IOException("no data path")
                val network = ndp.network ?: throw IOException("no network")
                val address = ndp.scopedPeer() ?: throw IOException("no peer address")
                return this@WifiAwareLink.dial(network, address, riderPort)
            }

            override fun stream(stream: Socket) {
                // A socket that cannot be tied to a current path, or arrives with no camera set,
                // is closed instead of handed on.
                val bytes = runCatching { heldStream(stream) }.getOrNull()
                if (bytes != null) {
                    val side = camera?.also { it.onStream(bytes) }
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

    // A no-op while onTrace is null.
    internal fun trace(cameraHalf: Boolean, peerId: String, line: String) {
        onTrace?.invoke(cameraHalf, peerId, line)
    }

    companion object {
        /**
         * MAX_CAMERA_NDPS bounds the whole ndps map, rider and camera paths alike;
         * REATTACH_AFTER_FAILURES and REATTACH_MIN_INTERVAL_MS gate onEstablishFailed.
         */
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
         * The runtime permission checked before use: NEARBY_WIFI_DEVICES from API 33, fine
         * location below it.
         */
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= 33) {
                "android.permission.NEARBY_WIFI_DEVICES"
            } else {
                "android.permission.ACCESS_FINE_LOCATION"
            }
    }

  fun start() {
    // The state receiver is registered only on API 29+ with an Aware manager, and not exported, so
    // other apps cannot send to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      manager?.let {
        val filter = IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED)
        ContextCompat.registerReceiver(context, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
      }
    }
    // The first refresh runs at once; each later one follows the delay.
    tickJob = scope.launch {
      while (isActive) {
        refresh("tick")
        // Poll slower while nothing wants the link and no session is up.
        delay(if (wanted() || session != null) TICK_MS else IDLE_TICK_MS)
      }
    }
  }

  // Teardown is launched, not awaited, and the handler thread keeps running.
  fun stop() {
    tickJob?.cancel()
    // runCatching covers a receiver that was never registered, as below API 29 or without Aware.
    runCatching { context.unregisterReceiver(stateReceiver) }
    scope.launch { tearDown("stopped") }
  }

  /** Ask for a refresh now instead of waiting for the next tick. */
  fun poke(why: String) {
    scope.launch { refresh(why) }
  }

  /** Cancel the tick, tear down and wait for it, then quit the handler thread. */
  suspend fun close() {
    tickJob?.cancel()
    runCatching { context.unregisterReceiver(stateReceiver) }
    // NonCancellable lets teardown finish even if the caller is cancelled, before the handler
    // thread stops.
    withContext(NonCancellable) { tearDown("stopped") }
    thread.quitSafely()
  }

  fun discoveredPeers(): Set<String> {
    return discovered.keys.toSet()
  }

  /** Release the NDP with [peerId], if there is one. */
  fun release(peerId: String) {
    val ndp = ndps[peerId] ?: return
    release(ndp, "released")
  }

  /** Let the release of every NDP finish; the ones that get dropped are noted as released_deferred. */
  fun releaseDeferred() {
    // Each path gets whether the camera still serves its peer; dropReleased may run for any of
    // them.
    ndps.values.forEach { ndp ->
      ndp.release.finish(camera?.serving(ndp.peerId) ?: false) { dropReleased(ndp, "released_deferred") }
    }
  }

  /** Release [ndp] through its release tracker, which drops it once nothing rides it. */
  internal fun release(ndp: PeerNdp, reason: String) {
    // The camera's serving state is passed in; dropReleased is the drop step the tracker may run.
    ndp.release.release(camera?.serving(ndp.peerId) ?: false) { dropReleased(ndp, reason) }
  }

  /** Remove [ndp] under the [ndps] lock unless it is held or served; a no-op if it is already gone. */
  private fun dropReleased(ndp: PeerNdp, reason: String) {
    // Re-checked under the lock because a hold or camera stream may have appeared since the
    // release was decided; remove(peerId, ndp) skips a path already replaced.
    synchronized(ndps) {
      if (ndp.held) return
      if (camera?.serving(ndp.peerId) == true) return
      if (!ndps.remove(ndp.peerId, ndp)) return
      ndp.invalidate()
      runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
    }
    // Note, status and trace run outside the lock.
    note("released NDP with ${ndp.peerId.take(8)}: $reason")
    publishStatus(_status.value.available, _status.value.reason)
    ndp.tell("down reason=$reason")
  }

  // Checks OS level, Aware feature, permission, then Aware availability, returning the first
  // failing reason or null when usable; unavailable Aware is blamed on Wi-Fi when Wi-Fi is off.
  private fun unavailableReason(): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "Wi-Fi Aware needs Android 10"
    val m = manager ?: return "This phone has no Wi-Fi Aware"
    if (ContextCompat.checkSelfPermission(context, permission()) !=
      PackageManager.PERMISSION_GRANTED
    ) return "Nearby Wi-Fi devices permission is off"
    if (!m.isAvailable) {
      val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
      return when {
        wifi != null && !wifi.isWifiEnabled -> "Wi-Fi is off"
        else -> "Wi-Fi Aware is unavailable right now"
      }
    }
    return null
  }

    internal fun publishStatus(available: Boolean, reason: String?, event: String? = null) {
        // Pairing support is only queried from API 34; it is null below that or when the query
        // throws.
        val pairing: Boolean? = if (Build.VERSION.SDK_INT >= 34) {
            runCatching { manager?.characteristics?.isAwarePairingSupported }.getOrNull()
        } else {
            null
        }
        val before = _status.value
        // copy takes these positionally, so the order must match Status; the NDP counts include
        // only usable paths, split by half.
        _status.value = before.copy(
            available,
            reason,
            pairing,
            publish != null,
            subscribe != null,
            serverSocket?.localPort ?: 0,
            discovered.size,
            ndps.values.count { it.usable && !it.cameraHalf },
            ndps.values.count { it.usable && it.cameraHalf },
            event ?: before.lastEvent,
        )
        // The log and the rider hook fire only when availability or reason changes, not on count
        // updates.
        if (before.available != available || before.reason != reason) {
            Log.i(
                "posevideo",
                "wifi-aware available=$available reason=$reason pairingSupported=$pairing path=open-ndp",
            )
            rider?.onAvailability(reason)
        }
    }

    // Updates lastEvent alone and leaves the other status fields as they are.
    internal fun note(event: String) {
        Log.i("posevideo", "wifi-aware $event")
        _status.value = _status.value.copy(lastEvent = event)
    }

    /** Attaches to Wi-Fi Aware, waiting up to five seconds; null on failure. */
    private suspend fun attachLocked(why: String): WifiAwareSession? {
        val m = manager ?: return null
        val got = CompletableDeferred<WifiAwareSession?>()
        // cbLock and cbOpen let this method and the callback agree whether a session is still
        // wanted; cbSession is read back below when the wait ended empty.
        val cbLock = Any()
        val cbOpen = Ref.BooleanRef().apply { element = true }
        val cbSession = Ref.ObjectRef<WifiAwareSession?>()
        val cb = AttachLockedCallback(cbLock, cbOpen, got, cbSession, this)
        try {
            m.attach(cb, handler)
        } catch (e: SecurityException) {
            synchronized(cbLock) { cbOpen.element = false }
            // A refused attach counts towards the back-off like a timeout.
            attachRetry.failed(SystemClock.elapsedRealtime())
            note("attach refused: ${e.message ?: "SecurityException"}")
            publishStatus(false, "Nearby Wi-Fi devices are blocked by the system")
            return null
        }
        // Bounded: if neither callback fires, give up.
        val s = withTimeoutOrNull(5_000) { got.await() }
        // A session delivered after the timeout would otherwise leak.
        val late = synchronized(cbLock) {
            cbOpen.element = false
            if (s == null) cbSession.element else null
        }
        // Closed outside the lock.
        late?.close()
        if (s == null) {
            attachRetry.failed(SystemClock.elapsedRealtime())
            publishStatus(false, "Wi-Fi Aware attach failed")
            return null
        }
        // Success resets the back-off.
        attachRetry.succeeded()
        session = s
        note("attached ($why)")
        return s
    }

    // Opens the camera listener once and runs its accept loop on IO; a null from openServerSocket
    // leaves the field unset so the next refresh retries.
    private suspend fun ensureServer() {
        if (serverSocket != null) return
        val server = withContext(Dispatchers.IO) { openServerSocket() } ?: return
        serverSocket = server
        scope.launch(Dispatchers.IO) { acceptServerConnections(this, server, this@WifiAwareLink) }
    }

    /** The rider's connect listener; opened only while a rider side is set. */
    private suspend fun ensureRiderServer() {
        // Also returns at once when the listener is already open, as ensureServer does.
        if (riderServer != null || rider == null) return
        val server = withContext(Dispatchers.IO) { openRiderSocket() } ?: return
        riderServer = server
        scope.launch(Dispatchers.IO) { acceptRiderConnections(this, server, this@WifiAwareLink) }
    }

    // Returns null when no camera is set or publish is up with the current advert; otherwise a
    // reason for status.
    private suspend fun ensurePublish(): String? {
        val cam = camera ?: return null
        val s = session ?: return "Wi-Fi Aware discovery is not up"
        // A throwing or null advert is reported as discovery not up, and publish is not started.
        val advert = runCatching {
            cam.advert()
        }.getOrNull() ?: return "Wi-Fi Aware discovery is not up"
        val p = publish
        if (p == null) {
            val def = CompletableDeferred<PublishDiscoverySession?>()
            val started = EnsurePublishCallback(def, this)
            val start = awareStart(
                { s.publish(publishConfig(advert), started, handler) },
                { publishStartTimeout(def) },
            )
            if (start.reason != null) {
                note("publish refused: ${start.detail ?: "not up"}")
                return start.reason
            }
            publish = start.session as PublishDiscoverySession
            publishedAdvert = advert
            note("publishing")
            return null
        }
        // Republish only when the advert changed.
        if (Arrays.equals(advert, publishedAdvert)) return null
        // updatePublish has nothing to wait on here, so await returns the existing session; only a
        // SecurityException fails it.
        val update =
            awareStart<PublishDiscoverySession>({ p.updatePublish(publishConfig(advert)) }, { p })
        if (update.reason != null) {
            note("publish update refused: ${update.detail ?: "not up"}")
            return update.reason
        }
        publishedAdvert = advert
        return null
    }

    // Unsolicited publish broadcasts the advert, which the passive subscribe on riders picks up by
    // service name.
    private fun publishConfig(advert: ByteArray) = PublishConfig.Builder()
        .setServiceName(serviceName).setServiceSpecificInfo(advert)
        .setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED).build()

    /** Whether any live NDP is held or being served by the camera. */
    private fun hasActivePaths(): Boolean =
        ndps.values.any { it.alive && (it.held || camera?.serving(it.peerId) == true) }

    // Not-ready and budget failures are ignored; the rest count only while no path is held or
    // served, and the third one, at most once a minute, tears down and re-attaches.
    private fun onEstablishFailed(failure: IOException) {
        // Expected conditions don't count towards a re-attach.
        if (failure.message in setOf(
                "camera not discovered on Wi-Fi Aware",
                "Aware path budget is full",
                "rider not running",
                "Wi-Fi Aware not subscribed yet",
                "Wi-Fi Aware not publishing yet",
            )
        ) return
        // A held or served path shows Aware itself works, so the failure is not counted.
        if (hasActivePaths()) return
        establishFailures++
        if (establishFailures < REATTACH_AFTER_FAILURES) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastReattachAt < REATTACH_MIN_INTERVAL_MS) return
        lastReattachAt = now
        establishFailures = 0
        scope.launch {
            // Re-checked under both locks because a path may have become active between the count
            // and the launch.
            val reattach = attachMutex.withLock {
                synchronized(ndps) {
                    if (hasActivePaths()) {
                        false
                    } else {
                        tearDownLocked("re-attaching Wi-Fi Aware after repeated failures")
                        true
                    }
                }
            }
            if (reattach) {
                note("re-attaching after repeated failures")
                // refresh runs after withLock returns because it takes attachMutex itself and
                // Kotlin's Mutex is not reentrant.
                refresh("re-attach")
            }
        }
    }

    // Restarts only the subscribe session, leaving publish and paths alone; the stamp is set even
    // when no subscribe exists, so the 10 s limit still applies.
    private fun rediscover(why: String) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRediscoverAt < REDISCOVER_MIN_INTERVAL_MS) return
        lastRediscoverAt = now
        scope.launch {
            attachMutex.withLock {
                val old = subscribe ?: return@withLock
                subscribe = null
                runCatching { old.close() }
                note("re-subscribing: $why")
                if (Build.VERSION.SDK_INT >= 29 && session != null) {
                    ensureSubscribe()
                }
            }
        }
    }

    /** Starts the subscribe session if a rider is set and none is running; returns a refusal reason or null. */
    private suspend fun ensureSubscribe(): String? {
        // Returns null when no rider is set or subscribe is already up; otherwise starts it.
        if (rider == null || subscribe != null) return null
        val s = session ?: return "Wi-Fi Aware discovery is not up"
        val started = CompletableDeferred<SubscribeDiscoverySession?>()
        val callback = WifiAwareLinkSubscribeCallback(started, this)
        // Passive subscribe matches the camera's unsolicited publish by service name alone.
        val config = SubscribeConfig.Builder()
            .setServiceName(serviceName)
            .setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE)
            .build()
        // The wait for the start callback is bounded at 5 s; timeout and config failure both
        // become the discovery reason.
        val start = awareStart({ s.subscribe(config, callback, handler) }) { WifiAwareLinkEnsureSubscribeStart(started)() }
        if (start.reason != null) {
            note("subscribe refused: ${start.detail ?: "not up"}")
            return start.reason
        }
        subscribe = start.session as SubscribeDiscoverySession
        note("subscribed")
        return null
    }

    // Adverts that don't decode or match a paired camera are dropped; a known camera's entry is
    // replaced with the new handle and nonce, and only a first sighting is noted.
    internal suspend fun onAdvert(peer: PeerHandle, ssi: ByteArray) {
        val r = rider ?: return
        val advert = AwareDiscovery.decodeAdvert(ssi) ?: return
        val cameraId = runCatching { r.matchAdvert(ssi) }.getOrNull() ?: return
        val prev = discovered.put(cameraId, Discovered(peer, advert.nonce))
        if (prev == null) note("discovered camera ${cameraId.take(8)}")
        publishStatus(true, null)
        r.onSighted(cameraId)
    }

    /**
     * Opens a byte stream to [cameraId]: reuses a usable data path or establishes one,
     * then races a TCP dial against a reverse connection from the camera.
     */
    suspend fun openStream(cameraId: String): ByteStream {
        // Fails fast with the same reason status would show.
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
            // The reverse waiter is registered before any CONNECT is sent; its peer lookup reads
            // the path's address when called, not now.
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
                // A usable path plus a remembered port skips CONNECT, and then no reverse
                // connection was invited, so only the TCP dial runs.
                val (ndp, port) = if (ready != null && knownPort != null) {
                    ready to knownPort
                } else {
                    try {
                        // claim runs under the ndps lock on the path establish settles on; if that
                        // path changes, the old hold is closed and the new path held.
                        val result = establish(cameraId, waiter != null) { captured ->
                            if (heldNdp !== captured) {
                                held?.close()
                                heldNdp = captured
                                held = captured.release.hold()
                            }
                        }
                        establishFailures = 0
                        // Only a fresh establish with a waiter invited the camera to dial back.
                        reversed = waiter != null
                        result
                    } catch (e: IOException) {
                        onEstablishFailed(e)
                        throw e
                    }
                }
                // On the fast path no claim ran, so the hold is taken here.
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
                // With reversed, the dial races the waiter for up to 9000 ms; otherwise the dial
                // races alone within 5500 ms. A losing socket is closed.
                val won = StreamRace.first(
                    { dial(network, address, port) },
                    if (reversed) waiter else null,
                    if (reversed) STREAM_WAIT_MS else 5500L,
                    { loser -> runCatching { loser.close() } },
                    { way -> trace(false, cameraId, "event=tcp race side=rider way=$way ms=${since()}") },
                )
                // Neither way gave a socket: forget the port so the next open redoes CONNECT, and
                // let the path go.
                if (won == null) {
                    cameraPorts.remove(cameraId, port)
                    release(ndp, "released_no_stream")
                    trace(false, cameraId, "event=tcp failed side=rider ms=${since()} reason=no_stream")
                    throw IOException("Wi-Fi Aware TCP stream did not come up")
                }
                socket = won.first
                trace(false, cameraId, "event=tcp connected side=rider way=${won.second} ms=${since()}")
                // The stream now owns the hold; nulling it keeps the finally block from closing it
                // or releasing the path.
                val stream = heldStream(won.first, ndp, checkNotNull(held))
                held = null
                stream
            } finally {
                // done gets the winning socket, or null when none was taken.
                if (waiter != null) {
                    reverse.done(cameraId, waiter, socket)
                }
                held?.close()
                // A hold still set here means no stream took it over, so the path is released as
                // acquire_failed.
                if (held != null) {
                    heldNdp?.let { release(it, "acquire_failed") }
                }
            }
        }
    }

    // Ties a socket to its NDP and returns a stream that keeps that path held until closed.
    // Without a captured path, the path is found by the socket's remote address with any %scope
    // removed, and it must still be the current entry for its peer. Adding the socket to streams
    // lets invalidate close it; the alive re-check after adding catches an invalidate that ran in
    // between.
    @Throws(IOException::class)
    internal fun heldStream(
        socket: Socket,
        captured: PeerNdp? = null,
        held: AutoCloseable? = null,
    ): ByteStream {
        val remote = socket.inetAddress?.hostAddress?.substringBefore('%')
        val (path, hold) = synchronized(ndps) {
            val selected = captured ?: ndps.values.firstOrNull {
                it.alive && it.peer?.hostAddress?.substringBefore('%') == remote
            } ?: throw IOException("stream has no current Aware path")
            // Validate the path and take its hold under the ndps lock.
            if (!selected.alive || ndps[selected.peerId] !== selected) {
                throw IOException("Aware path was replaced")
            }
            selected to (held ?: selected.release.hold())
        }
        val connection = try {
            SocketByteStream(socket, READ_TIMEOUT_MS)
        } catch (failure: Exception) {
            // If wrapping fails, the hold is given back so the path can still be released.
            hold.close()
            throw failure
        }
        path.streams.add(socket)
        if (!path.alive) {
            path.streams.remove(socket)
            socket.close()
            hold.close()
            throw IOException("Aware path was lost")
        }
        // Makes close idempotent, so the hold is returned once.
        val released = AtomicBoolean(false)
        return object : ByteStream by connection {
            override suspend fun close() {
                if (!released.compareAndSet(false, true)) return
                path.streams.remove(socket)
                runCatching { connection.close() }
                runCatching { socket.close() }
                hold.close()
            }
        }
    }

    // The socket comes from the Aware network's factory so it is bound to the NDP; connect blocks
    // on an IO thread with an 8 s limit, and cancelling closes the socket to unblock it.
    private suspend fun dial(network: Network, address: Inet6Address, port: Int): Socket {
        val socket = try {
            network.socketFactory.createSocket()
        } catch (e: Exception) {
            throw IOException("socket", e)
        }
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { socket.close() } }
            Dispatchers.IO.asExecutor().execute {
                runCatching {
                    socket.connect(InetSocketAddress(address, port), 8_000)
                    socket.tcpNoDelay = true
                    // Reads on the connected socket time out after 20 s.
                    socket.soTimeout = READ_TIMEOUT_MS
                }.fold({ cont.resume(socket) }, { error ->
                    runCatching { socket.close() }
                    cont.resumeWithException(IOException("connect", error))
                })
            }
        }
    }

  /**
   * Open a link to paired camera [cameraId]: send CONNECT, wait for a verified ACCEPT, then reuse a
   * live data path or request one. Returns the path and the port the camera named.
   */
  private suspend fun establish(
      cameraId: String,
      invite: Boolean,
      claim: (PeerNdp) -> Unit,
  ): Pair<PeerNdp, Int> {
    val rider = rider ?: throw IOException("rider not running")
    val subscribe = subscribe ?: throw IOException("Wi-Fi Aware not subscribed yet")

    // CONNECT carries the camera's discovery nonce, so we need to have heard it.
    val camera = discovered[cameraId]
    if (camera == null) {
      rediscover("camera ${cameraId.take(8)} not discovered")
      throw IOException("camera not discovered on Wi-Fi Aware")
    }

    // Same string order as request: the smaller id initiates.
    val weInitiate = selfId() < cameraId
    if (!weInitiate) {
      // Responder side: the camera requests the data path, so offer one on our publish session.
      if (ndps[cameraId]?.alive != true) {
        val p = publish ?: throw IOException("Wi-Fi Aware not publishing yet")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) throw IOException("Wi-Fi Aware responder needs Android 12")
        requestNdp(cameraId, false, WifiAwareNetworkSpecifier.Builder(p).build(), false, claim)
      }
    }

    val riderNonce = AwareDiscovery.newNonce()
    val cnonce = camera.cameraNonce
    // Our listener port is only offered on an invite.
    val port = riderServer?.localPort?.takeIf { invite && it > 0 }
    val msg =
        rider.connectMessage(cameraId, cnonce, riderNonce, port)
            ?: throw IOException("camera not paired")

    val accept = CompletableDeferred<ByteArray>()
    // Registered before sending so an early ACCEPT is not lost; keyed by the handle's hashCode, so
    // a second attempt to the same handle replaces this waiter.
    pendingAccepts[camera.peer.hashCode()] = accept
    subscribe.sendMessage(camera.peer, msgIds.incrementAndGet(), msg)

    val ssi = withTimeoutOrNull(ACCEPT_TIMEOUT_MS) { accept.await() }
        ?: run {
          pendingAccepts.remove(camera.peer.hashCode())
          // The discovery may be stale; drop it so the next attempt waits for a fresh one.
          discovered.remove(cameraId, camera)
          rediscover("no ACCEPT from ${cameraId.take(8)}")
          throw IOException("camera did not answer on Wi-Fi Aware")
        }
    // A null means the ACCEPT failed verification against both nonces.
    val cameraPort = rider.acceptedPort(cameraId, ssi, camera.cameraNonce, riderNonce)
        ?: throw IOException("Wi-Fi Aware ACCEPT did not verify")
    // Kept so later opens with a usable path can skip CONNECT.
    cameraPorts[cameraId] = cameraPort
    rider.onAccepted(cameraId)

    // Fast path: reuse a data path that is already alive.
    ndps[cameraId]?.takeIf { it.alive }?.let {
      claim(it)
      return awaitReady(it) to cameraPort
    }

    // Only the initiator requests a data path.
    if (!weInitiate) {
      // Reached only when the responder path offered above was already lost.
      throw IOException("Wi-Fi Aware data path did not come up")
    }

    // The initiator requests a path to the camera's handle on its own subscribe.
    val req = WifiAwareNetworkSpecifier.Builder(subscribe, camera.peer).build()
    return awaitReady(requestNdp(cameraId, true, req, false, claim)) to cameraPort
  }

    class ConnectAnswer(val riderId: String, val accept: ByteArray, val riderPort: Int?)

    // Waits up to 12 s through awaitPeerReady; a timeout or any non-cancellation error releases
    // the path as ready_timeout and fails.
    private suspend fun awaitReady(ndp: PeerNdp): PeerNdp {
        val ok = try {
            withTimeoutOrNull(NDP_TIMEOUT_MS) { awaitPeerReady(ndp) }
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
        if (Build.VERSION.SDK_INT < 29) return
        val side = camera ?: return
        if (publish == null) return
        val port = serverSocket?.localPort ?: return
        // A throwing or null answer means the CONNECT was not from a recognised rider.
        val answer = runCatching { side.answerConnect(message, port) }.getOrNull()
        if (answer == null) {
            note("ignored unrecognised CONNECT")
            return
        }
        try {
            // An IOException here ends that rider's attempt; cancellation still propagates.
            connects.connect(answer.riderId, peer, answer.accept, answer.riderPort)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            side.attemptEnded(answer.riderId, "path_refused")
        }
        note("accepted CONNECT from ${answer.riderId.take(8)} port=$port")
        publishStatus(true, null)
    }

    /** Frees enough releasable responder paths to leave room for one more. */
    private fun trimResponders() {
        val responders = ndps.values.filter { !it.initiator }
        // Called under the ndps lock from requestNdp. Example: with 7 responders, 7 - 7 + 1 = 1
        // releasable path is freed; with fewer, nothing is.
        if (responders.size < MAX_CAMERA_NDPS) return
        val releasable = responders.filter { !it.held && camera?.serving(it.peerId) != true }
        for (ndp in releasable.take(responders.size - MAX_CAMERA_NDPS + 1)) {
            if (ndps.remove(ndp.peerId, ndp)) {
                ndp.invalidate()
                runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
                ndp.tell("down reason=trimmed")
            }
        }
    }

    /**
     * Brings the link in line with what is wanted: tears it down when unavailable or not needed,
     * otherwise attaches and makes sure servers, publish and subscribe are up.
     */
    internal suspend fun refresh(why: String) {
        attachMutex.withLock {
            // With no session, nothing happens until the attach back-off allows a try.
            if (session != null || attachRetry.allowed(SystemClock.elapsedRealtime())) {
                val reason = if (wanted()) unavailableReason() else "not needed now"
                if (reason != null) {
                    // With no session and an unchanged reason, teardown is skipped, so an idle
                    // link is not torn down on every tick.
                    if (session != null || _status.value.reason != reason) {
                        tearDownLocked(reason)
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    // A failed attach leaves the rest for the next tick; attachLocked already
                    // published the failure.
                    if (session == null && attachLocked(why) == null) return@withLock
                    ensureServer()
                    ensureRiderServer()
                    val publishError = ensurePublish()
                    val subscribeError = ensureSubscribe()
                    if (publishError == null && subscribeError == null) {
                        publishStatus(true, null)
                    } else {
                        publishStatus(false, publishError ?: subscribeError)
                    }
                    // onOpportunity only follows a refresh in which both roles reported no error.
                    if (publishError == null && subscribeError == null) {
                        rider?.onOpportunity()
                    }
                }
            }
        }
    }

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
        // A live held path is reused as is; anything else, even a live unheld one, is replaced by
        // a fresh request.
        if (current != null && current.alive && current.held) {
            claimed(current)
            return@synchronized current
        }
        /* Responders that are neither held nor served are trimmed before the budget check. */
        if (!initiator) trimResponders()
        // Example: with 7 paths and none for this peer the request fails; a peer already in the
        // map can always replace its own entry.
        if (ndps.size >= MAX_CAMERA_NDPS && !ndps.containsKey(peerId))
            throw IOException("Aware path budget is full")
        val fresh = PeerNdp(peerId, initiator, cameraSide)
        fresh.callback = NewCallbackForPeerNdp(fresh, this)
        // The replaced request is invalidated and unregistered so its sockets close and its
        // callbacks stop counting.
        ndps.put(peerId, fresh)?.let { old ->
            old.invalidate(); runCatching { connectivity.unregisterNetworkCallback(old.callback) }
        }
        claimed(fresh)
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()
        try {
            // The initiator's request gets a 12 s platform timeout, after which onUnavailable
            // invalidates it; the responder's request has no timeout.
            if (initiator) connectivity.requestNetwork(request, fresh.callback, handler, 12000)
            else connectivity.requestNetwork(request, fresh.callback, handler)
        } catch (t: SecurityException) {
            // The path was already put in the map, so it is removed again before failing.
            ndps.remove(peerId, fresh); fresh.invalidate()
            throw IOException("Nearby Wi-Fi devices are blocked by the system", t)
        }
        fresh.tell("requested")
        fresh
    }

    private suspend fun tearDown(reason: String) {
        attachMutex.withLock { tearDownLocked(reason) }
    }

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

    /**
     * One per-peer NDP request. Kept in [ndps] keyed by [peerId] so that teardown can
     * hand its [callback] back to `unregisterNetworkCallback`.
     */
    inner class PeerNdp(val peerId: String, val initiator: Boolean, val cameraHalf: Boolean) : CameraConnects.Path {
        /**
         * Set right after construction in requestNdp.
         */
        lateinit var callback: ConnectivityManager.NetworkCallback

        @Volatile var network: Network? = null

        /**
         * Completed on the first capabilities update that carries a peer address.
         */
        override val ready = CompletableDeferred<Unit>()

        val release = PathRelease()

        override val held: Boolean
            get() = release.held

        /** The local NDP interface name. */
        @Volatile var iface: String? = null

        /** The peer's link-local IPv6 address. */
        @Volatile var peer: Inet6Address? = null

        /**
         * Makes ready complete and the addressed trace happen once.
         */
        @Volatile var addressed = false

        /** Set once the NDP is known to be dead. */
        @Volatile var lost = false

        /** Sockets opened over this NDP; closed when it is invalidated. */
        val streams: ConcurrentHashMap.KeySetView<Socket, Boolean> = ConcurrentHashMap.newKeySet()

        /** Elapsed-ms of the request, the zero of every event line. */
        val requestedAt: Long = SystemClock.elapsedRealtime()

        override val alive: Boolean
            get() = !lost

        override val ridersOwn: Boolean
            get() = !cameraHalf && usable

        /**
         * usable also needs the address, while alive only needs the path not to be lost.
         */
        val usable: Boolean
            get() = !lost && ready.isCompleted && !ready.isCancelled

        /** Mark the NDP dead and close every socket on it. */
        fun invalidate() {
            lost = true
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
            val nif = runCatching { NetworkInterface.getByName(name) }.getOrNull() ?: return p
            // Link-local IPv6 needs an interface scope to route; the same address bytes are
            // rebuilt with the NDP interface as scope.
            return Inet6Address.getByAddress(null, p.address, nif)
        }

        fun newCallback(): ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) {
                // Only Aware transport info carries the peer address; other updates are ignored.
                val ni = caps.transportInfo as? WifiAwareNetworkInfo ?: return
                network = net
                peer = ni.peerIpv6Addr
                if (!addressed && peer != null) {
                    addressed = true
                    tell("addressed")
                    ready.complete(Unit)
                }
            }

            override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) {
                iface = lp.interfaceName
            }

            // Only marks the path dead; its sockets stay open until invalidate runs.
            override fun onLost(net: Network) {
                if (!lost) tell("ndpLost host-reason=bring-down")
                lost = true
            }

            override fun onUnavailable() {
                tell("unavailable host-reason=request-dead")
                invalidate()
            }
        }
    }

    // Caller holds attachMutex. Closes every path, connect state, listener, discovery role and the
    // session, fails pending ACCEPT waits with the reason, and publishes the reason as
    // unavailable.
    internal fun tearDownLocked(reason: String) {
        for (ndp in ndps.values) {
            ndp.invalidate()  // poison before releasing the callback
            runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
            ndp.tell("down reason=teardown")
        }
        ndps.clear()
        connects.clear()
        runCatching { riderServer?.close() }
        riderServer = null
        cameraPorts.clear()
        // Fail pending accept attempts so they cannot wait forever after teardown.
        for (deferred in pendingAccepts.values) deferred.completeExceptionally(IOException(reason))
        pendingAccepts.clear()
        discovered.clear()
        // Close discovery roles to stop accepting callbacks.
        runCatching { publish?.close() }
        runCatching { subscribe?.close() }
        publish = null
        subscribe = null
        publishedAdvert = null
        // The session closes after its publish and subscribe.
        runCatching { session?.close() }
        session = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        publishStatus(false, reason)
    }
}
