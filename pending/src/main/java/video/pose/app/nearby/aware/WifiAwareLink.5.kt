package video.pose.app.nearby.aware

import android.content.Context
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.ServerSocket
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.transfer.ByteStream

class WifiAwareLink(
    context: Context,
    private val scope: CoroutineScope,
    private val serviceName: String,
) {
    /** What the camera side supplies. */
    interface CameraSide {
        /** The service-specific info to publish. */
        suspend fun advert(): ByteArray?

        /** Answers a rider's connect request. */
        suspend fun answerConnect(message: ByteArray, port: Int): ConnectAnswer

        /** Whether a path to [riderId] is being served. */
        fun serving(riderId: String): Boolean = false

        /** Called before a socket from [riderId] is accepted. */
        suspend fun beforeAccept(riderId: String) {}

        /** An attempt from [riderId] ended, for [reason]. */
        fun attemptEnded(riderId: String, reason: String) {}

        /** A rider's stream is up. */
        fun onStream(stream: ByteStream)
    }

    private val manager: WifiAwareManager? = context.getSystemService(WifiAwareManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var camera: CameraSide? = null
    @Volatile private var rider: RiderSide? = null
    @Volatile private var session: WifiAwareSession? = null

    @Volatile private var publish: PublishDiscoverySession? = null
    @Volatile private var publishedAdvert: ByteArray? = null
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var riderServer: ServerSocket? = null
    private val attachRetry = AwareAttachRetry()
    private val ndps = ConcurrentHashMap<String, PeerNdp>()

    companion object {
        /** The runtime permission Wi-Fi Aware needs on this API level. */
        fun permission(): String =
            if (Build.VERSION.SDK_INT >= 33) "android.permission.NEARBY_WIFI_DEVICES"
            else "android.permission.ACCESS_FINE_LOCATION"
    }

    /** Attaches to Wi-Fi Aware, waiting up to five seconds; null on failure. */
    private suspend fun attachLocked(why: String): WifiAwareSession? {
        val m = manager ?: return null
        val got = CompletableDeferred<WifiAwareSession?>()
        val cbLock = Any()
        var cbOpen = true
        var cbSession: WifiAwareSession? = null
        val cb = object : AttachCallback() {
            override fun onAttached(s: WifiAwareSession) {
                // Once the wait is over, cbOpen is false, so a session that arrives late is closed
                // here instead of being kept.
                synchronized(cbLock) { if (cbOpen) cbSession = s else s.close() }
                got.complete(s)
            }
            override fun onAttachFailed() { got.complete(null) }
        }
        try {
            m.attach(cb, handler)
        } catch (e: SecurityException) {
            // The callback is shut first, so if onAttached still fires after the refusal, its
            // session is closed rather than stored.
            synchronized(cbLock) { cbOpen = false }
            // A refusal counts as a failed attempt in attachRetry, the same as a timeout.
            attachRetry.failed(SystemClock.elapsedRealtime())
            note("attach refused: ${e.message ?: "SecurityException"}")
            publishStatus(false, "Nearby Wi-Fi devices are blocked by the system")
            return null
        }
        // Bounded: if neither callback fires, give up.
        val s = withTimeoutOrNull(5_000) { got.await() }
        // A session delivered after the timeout would otherwise leak.
        val late = synchronized(cbLock) {
            cbOpen = false
            // A null s with a stored cbSession means the session came in after the timeout. It is
            // handed out to be closed, while a delivered s stays open.
            if (s == null) cbSession else null
        }
        late?.close()
        if (s == null) {
            attachRetry.failed(SystemClock.elapsedRealtime())
            publishStatus(false, "Wi-Fi Aware attach failed")
            return null
        }
        attachRetry.succeeded()
        session = s
        note("attached ($why)")
        return s
    }

    private suspend fun ensureServer() {
        if (serverSocket != null) return
        // On failure serverSocket stays null, so the next call tries to open it again.
        val server = withContext(Dispatchers.IO) { openServer() } ?: return
        serverSocket = server
        scope.launch(Dispatchers.IO) { acceptLoop(server, this@WifiAwareLink) }
    }

    /** The rider's connect listener; opened only while a rider side is set. */
    private suspend fun ensureRiderServer() {
        // With no rider side set, no listener is opened.
        if (riderServer != null || rider == null) return
        val server = withContext(Dispatchers.IO) { openRiderServer() } ?: return
        riderServer = server
        scope.launch(Dispatchers.IO) { riderAcceptLoop(server, this@WifiAwareLink) }
    }

    private suspend fun ensurePublish(): String? {
        val cam = camera ?: return null
        val s = session ?: return "Wi-Fi Aware discovery is not up"
        // A throwing advert() and a null advert both give the same "not up" reason.
        val advert = runCatching {
            cam.advert()
        }.getOrNull() ?: return "Wi-Fi Aware discovery is not up"
        val p = publish
        if (p == null) {
            val def = CompletableDeferred<AwareStart>()
            val started = object : DiscoverySessionCallback() {
                override fun onPublishStarted(session: PublishDiscoverySession) {
                    def.complete(AwareStart(session))
                }
                override fun onSessionConfigFailed() {
                    def.complete(AwareStart(reason = Reason.ADVERT_REFUSED))
                }
                override fun onSessionTerminated() {
                    // Clearing both fields makes the next ensurePublish start a fresh publish
                    // rather than update a dead session.
                    publish = null
                    publishedAdvert = null
                }
            }
            val start = awareStart(
                { s.publish(publishConfig(advert), started, handler) },
                { def.await() },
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
        val update =
            awareStart({ p.updatePublish(publishConfig(advert)) }, { null })
        if (update.reason != null) {
            note("publish update refused: ${update.detail ?: "not up"}")
            return update.reason
        }
        // This is recorded only after the update is accepted, so a refused update is tried again
        // on the next call.
        publishedAdvert = advert
        return null
    }

    private fun publishConfig(advert: ByteArray) = PublishConfig.Builder()
        .setServiceName(serviceName).setServiceSpecificInfo(advert)
        .setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED).build()

    /** Whether any live NDP is held or being served by the camera. */
    private fun hasActivePaths(): Boolean =
        ndps.values.any { it.alive && (it.held || camera?.serving(it.peerId) == true) }

}
