package video.pose.app.nearby.aware

import android.content.Context
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.nearby.AwareDiscovery

class WifiAwareLink(
    private val context: Context,
) {
    companion object {
        /** The runtime permission Wi-Fi Aware discovery needs on this OS version. */
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= 33) "android.permission.NEARBY_WIFI_DEVICES"
            else "android.permission.ACCESS_FINE_LOCATION"
    }

    /** Callbacks for the rider role. */
    interface RiderSide {
        /** Decode a discovery frame and return the paired camera id it matches, or null. */
        suspend fun matchAdvert(ssi: ByteArray): String?

        /** A paired camera's advertisement was heard. */
        fun onSighted(cameraId: String)

        /** The rider's connect message for a just-established data path. */
        suspend fun connectMessage(
            cameraId: String,
            cameraNonce: ByteArray,
            riderNonce: ByteArray,
            riderPort: Int?,
        ): ByteArray

        /** Route an inbound camera connect message. */
        suspend fun acceptedPort(
            cameraId: String,
            message: ByteArray,
            cameraNonce: ByteArray,
            riderNonce: ByteArray,
        ): Int?

        /** Called whenever the candidate camera's offer state changes: null = offered. */
        fun onAvailability(unavailableReason: String?)

        /** A signal that the camera may be connectable. */
        fun onOpportunity() {}

        /** Called when a camera is accepted. */
        fun onAccepted(cameraId: String) {}
    }

    @Volatile
    private var rider: RiderSide? = null

    private val serviceName = AwareDiscovery.RIDER_SERVICE_UNSUPPORTED

    /** Consecutive path-establishment failures. */
    @Volatile
    private var establishFailures = 0

    /** Elapsed-realtime of the last automatic re-attach, to rate-limit it. */
    @Volatile
    private var lastReattachAt = 0L

    /** Elapsed-realtime of the last re-subscribe, to rate-limit it. */
    @Volatile
    private var lastRediscoverAt = 0L

    @Volatile
    private var session: WifiAwareSession? = null

    @Volatile
    private var subscribe: SubscribeDiscoverySession? = null

    private class Discovered(val peer: PeerHandle, val cameraNonce: ByteArray)

    private val discovered = ConcurrentHashMap<String, Discovered>()

    /** Per-camera data paths, keyed by the camera id. */
    private val ndps = ConcurrentHashMap<String, PeerNdp>()

    /** Serializes attach and tear-down. */
    private val attachMutex = Mutex()

    /**
     * Coroutines and Aware callbacks both run on the main thread, so state changes from them do
     * not interleave.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Messages for expected conditions are skipped so they never push towards a re-attach; only
     * unexplained failures count.
     */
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
        /**
         * Any live data path means the attach is working, so a failure for another camera is not
         * counted.
         */
        if (hasActivePaths()) return
        establishFailures++
        if (establishFailures < 3) return
        val now = SystemClock.elapsedRealtime()
        /**
         * At most one re-attach per 60 s; failures past the third keep counting until the window
         * opens, then the counter resets.
         */
        if (now - lastReattachAt < 60_000L) return
        lastReattachAt = now
        establishFailures = 0
        scope.launch {
            // Active paths are checked again under both locks, since a path may have come up after
            // the first check and before this coroutine ran.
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
                refresh("re-attach")
            }
        }
    }

    /**
     * Throttled to once per 10 s; the timestamp is taken even when nothing is subscribed, so that
     * call still uses up the window.
     */
    private fun rediscover(why: String) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRediscoverAt < 10_000L) return
        lastRediscoverAt = now
        scope.launch {
            attachMutex.withLock {
                // Without a running subscribe session there is nothing to restart.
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
        // No rider, or an existing subscription, is not a refusal, so repeated calls are harmless.
        if (rider == null || subscribe != null) return null
        val s = session ?: return "Wi-Fi Aware discovery is not up"
        val started = CompletableDeferred<SubscribeDiscoverySession>()
        val callback = object : DiscoverySessionCallback() {
            override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
                started.complete(session)
            }

            override fun onSessionConfigFailed() {
                started.completeExceptionally(IOException("subscribe config failed"))
            }

            override fun onServiceDiscovered(
                peerHandle: PeerHandle,
                serviceSpecificInfo: ByteArray,
                matchFilter: List<ByteArray>,
            ) {
                // Discovery callbacks arrive on the main-looper handler; the suspend decode and
                // match run in the scope instead.
                scope.launch { onAdvert(peerHandle, serviceSpecificInfo) }
            }
        }
        val config = SubscribeConfig.Builder()
            .setServiceName(serviceName)
            .setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE)
            .build()
        val start = awareStart({ s.subscribe(config, callback, handler) }) { started.await() }
        if (start.reason != null) {
            note("subscribe refused: ${start.detail ?: "not up"}")
            return start.reason
        }
        subscribe = start.session as SubscribeDiscoverySession
        note("subscribed")
        return null
    }

    /**
     * The frame must decode before the rider is asked to match it; a throwing matchAdvert counts
     * as no match.
     */
    private suspend fun onAdvert(peer: PeerHandle, ssi: ByteArray) {
        val r = rider ?: return
        val advert = AwareDiscovery.decodeAdvert(ssi) ?: return
        val cameraId = runCatching { r.matchAdvert(ssi) }.getOrNull() ?: return
        // A re-sighting replaces the stored peer handle and nonce with the latest ones, but only
        // the first sighting is logged.
        val prev = discovered.put(cameraId, Discovered(peer, advert.nonce))
        if (prev == null) note("discovered camera ${cameraId.take(8)}")
        publishStatus(true, null)
        r.onSighted(cameraId)
    }
}
