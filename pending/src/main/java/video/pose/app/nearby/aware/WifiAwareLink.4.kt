package video.pose.app.nearby.aware

import android.Manifest
import android.content.Context
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wi-Fi Aware (NAN) discovery + open NDP data link.
 */
class WifiAwareLink(
    appContext: Context,
    private val wanted: () -> Boolean,
) {
    /** Rider-side hooks. */
    interface RiderSide {
        /** A camera was sighted. */
        fun onSighted(cameraId: String)

        /** A wanted Wi-Fi Aware/NDP opportunity exists or has returned. */
        fun onOpportunity() {}

        /** Map a discovery advert to the camera id, or null if it isn't ours. */
        suspend fun matchAdvert(ssi: ByteArray): String?

        /** Build the message to send when a TCP path comes up, or null if none now. */
        suspend fun connectMessage(cameraId: String, cameraNonce: ByteArray, riderNonce: ByteArray, riderPort: Int?): ByteArray?

        /** Check an accepted reply; returns the port or null to reject. */
        suspend fun acceptedPort(cameraId: String, message: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray): Int?

        /** The camera accepted us on this peer. */
        fun onAccepted(cameraId: String) {}

        /**
         * Given the status reason; publishStatus passes null when the link comes up.
         */
        fun onAvailability(unavailableReason: String?)
    }

    companion object {
        /** The runtime permission WifiAwareLink needs on this OS (nearby-device on T+, location
         *  before that). */
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
    }

    private val _status = MutableStateFlow(Status(available = false, reason = "not started"))

    @Volatile
    private var rider: RiderSide? = null

    /**
     * Null below API 29 or when the lookup throws.
     */
    private val manager = if (Build.VERSION.SDK_INT >= 29) runCatching<WifiAwareManager> {
        appContext.getSystemService(WifiAwareManager::class.java)
    }.getOrNull() else null
    private val attachMutex = Mutex()
    private val attachRetry = AwareAttachRetry()   // paced attach attempts

    @Volatile private var session: WifiAwareSession? = null
    private val ndps = ConcurrentHashMap<String, PeerNdp>()
    private val discovered = ConcurrentHashMap<String, Discovered>()

    @Volatile private var publish: PublishDiscoverySession? = null
    @Volatile private var subscribe: SubscribeDiscoverySession? = null
    @Volatile private var serverSocket: ServerSocket? = null

    /**
     * Brings the link in line with what is wanted: tears it down when unavailable or not needed,
     * otherwise attaches and makes sure servers, publish and subscribe are up.
     */
    private suspend fun refresh(why: String) {
        attachMutex.withLock {
            // Without a session, attach attempts are paced by attachRetry; with a session, every
            // refresh goes through.
            if (session != null || attachRetry.allowed(SystemClock.elapsedRealtime())) {
                val reason = if (wanted()) unavailableReason() else "not needed now"
                if (reason != null) {
                    // Tear down only if something is up or the reason text changed, so repeated
                    // refreshes with the same reason do nothing.
                    if (session != null || _status.value.reason != reason) {
                        tearDownLocked(reason)
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    // Without a session there is nothing to publish or serve on, so a null attach
                    // leaves the status untouched until the next refresh.
                    if (session == null && attachLocked(why) == null) return@withLock
                    ensureServer()
                    ensureRiderServer()
                    val publishError = ensurePublish()
                    val subscribeError = ensureSubscribe()
                    if (publishError == null && subscribeError == null) {
                        publishStatus(true, null)
                    } else {
                        // When both fail, the publish error is the one reported.
                        publishStatus(false, publishError ?: subscribeError)
                    }
                    // Fires on every refresh where both sessions are up, not only when
                    // availability changes.
                    if (publishError == null && subscribeError == null) {
                        rider?.onOpportunity()
                    }
                }
            }
        }
    }

    private fun publishStatus(available: Boolean, reason: String?, event: String? = null) {
        // Null below API 34 or if the characteristics query throws.
        val pairing: Boolean? = if (Build.VERSION.SDK_INT >= 34) {
            runCatching { manager?.characteristics?.isAwarePairingSupported }.getOrNull()
        } else {
            null
        }
        val before = _status.value
        // Positional copy arguments follow Status's constructor order, so reordering its fields
        // silently misassigns these.
        _status.value = before.copy(
            available,
            reason,
            pairing,
            publish != null,
            subscribe != null,
            serverSocket?.localPort ?: 0,
            discovered.size,
            ndps.values.count { it.usable && it.initiator },
            ndps.values.count { it.usable && !it.initiator },
            event ?: before.lastEvent,
        )
        // The flow updates on every call, but onAvailability is only called when availability or
        // the reason changes.
        if (before.available != available || before.reason != reason) {
            Log.i(
                "posevideo",
                "wifi-aware available=$available reason=$reason pairingSupported=$pairing path=open-ndp",
            )
            rider?.onAvailability(reason)
        }
    }

    private fun note(event: String) {
        Log.i("posevideo", "wifi-aware $event")
        // Changes only lastEvent, so onAvailability is not called.
        _status.value = _status.value.copy(lastEvent = event)
    }
}
