/*
 * Keeps a TCP listener on the device's Wi-Fi IPv4 address and advertises it over NSD, and dials
 * peers found by an NSD browse or given by address. A tick loop, pokes from the Wi-Fi network
 * callback, and explicit pokes all run refresh under refreshGate. Refresh brings the listener, its
 * registration and its multicast lock up or down to match wanted() and the current Wi-Fi address.
 * Dialling by camera id goes through a per-id mutex and the endpoints cache, and falls back to
 * discovery then resolve when the cached endpoint fails. Nothing refreshes until start has set
 * running, and stop tears the listener down under the same gate.
 */
package video.pose.app.nearby.lan

import video.pose.core.util.Ids
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.transfer.ByteStream

/**
 * Parses the advertised name back to its short id and compares it with the camera's. A name that
 * does not parse yields null.
 */
internal fun matchesLanInstance(
	serviceName: String,
	cameraId: String,
	service: LanService = LanService.ALBUM,
): Boolean = lanShortIdOf(serviceName, service) == Ids.shortId(cameraId)

/**
 * Accepts either the prefix followed by a lowercase hex id, or that same name followed by a " (n)"
 * suffix. For example, with prefix P, both "Pab12" and "Pab12 (2)" yield "ab12", while "Xab12"
 * yields null.
 */
internal fun lanShortIdOf(serviceName: String, service: LanService): String? {
	val prefix = service.instancePrefix
	if (!serviceName.startsWith(prefix)) return null
	val sid = serviceName.removePrefix(prefix)
	if (isShortId(sid)) return sid
	// Reached only when the text after the prefix is not a bare id, such as "ab12 (2)". The regex
	// then splits off the trailing " (digits)" and the body is checked again.
	val collision = LAN_COLLISION_SUFFIX.matchEntire(serviceName) ?: return null
	val body = collision.groupValues[1]
	if (!body.startsWith(prefix)) return null
	val sid2 = body.removePrefix(prefix)
	return if (isShortId(sid2)) sid2 else null
}

private val LAN_COLLISION_SUFFIX = Regex("""^(.+) \((\d+)\)$""")
/**
 * Lowercase hex only, so "0a9f" passes while "0A9F" and "" fail.
 */
private fun isShortId(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Wi-Fi-LAN transport: a [ServerSocket] advertised as an mDNS service while it
 * is wanted, and dialling of peers found the same way.
 *
 * Everything revalidates on every tick - where the Wi-Fi address stands,
 * whether the listener is still bound to it, whether the service is still
 * registered.
 */
class LanLink(
    context: Context,
    /** Owns every coroutine this class starts. */
    internal val scope: CoroutineScope,
    private val selfId: String,
    /** Receives every accepted incoming connection. */
    internal val onStream: (ByteStream) -> Unit,
    /**
     * Asked on every refresh; while false no listener is held. The next
     * refresh that finds it true brings the listener up again.
     */
    private val wanted: () -> Boolean = { true },
    /** Trace sink for LAN events. */
    internal val report: (String) -> Unit = {},
    /** The mDNS service this link advertises and discovers. */
    internal val service: LanService = LanService.ALBUM,
) {
    // Each manager may be null when the system service is missing, and every use returns early or
    // does nothing in that case.
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    // Gates poke and refresh. start sets it before the first refresh, and stop clears it before
    // taking the gate, so a refresh queued behind stop skips its work.
    @Volatile private var running = false
    /** Held while the listener is up. */
    @Volatile private var multicast: WifiManager.MulticastLock? = null
    // A non-null tick means start has already run, which makes a second start a no-op.
    @Volatile private var tick: Job? = null

    // Non-null exactly while the camera side is up. The tick loop also reads it to pick its
    // period.
    @Volatile internal var listener: ServerSocket? = null
    // The address the listener was bound to. refresh compares it with the live Wi-Fi address to
    // detect a rebind.
    @Volatile private var bound: InetAddress? = null
    // The accept loop of the current listener. cameraDown cancels it.
    @Volatile private var accepting: Job? = null
    /** Serializes refreshes and [stop]. */
    internal val refreshGate = Mutex()
    // Holds the NSD listener of the live registration. When it is null, the next refresh registers
    // again.
    internal val registration = LanRegistration<NsdManager.RegistrationListener>()

    /** cameraId → where to dial; dropped when a dial on it fails or the Wi-Fi address changes. */
    private val endpoints = ConcurrentHashMap<String, Endpoint>()
    /** One [Mutex] per cameraId: concurrent viewers of one camera discover once. */
    private val dials = ConcurrentHashMap<String, Mutex>()

    // The last host address seen by refresh. A change to it clears endpoints.
    @Volatile private var wifiAddress: String? = null
    @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Called with the new value whenever LAN availability changes. */
    @Volatile var onAvailability: ((Boolean) -> Unit)? = null
    // Starts as null, so the first publish always reports and notifies.
    @Volatile private var publishedAvailable: Boolean? = null

    companion object {
        private const val TICK_MS = 15_000L
        /** Tick period while nothing is wanted and no listener is up. */
        private const val IDLE_TICK_MS = 60_000L
        /**
         * Used for Socket.connect. A cached-endpoint miss can therefore cost one connect timeout,
         * then up to 6 s of discovery, 5 s of resolve and another 5 s connect.
         */
        private const val CONNECT_TIMEOUT_MS = 5_000
        /**
         * Passed to every SocketByteStream, both accepted and dialled.
         */
        private const val READ_TIMEOUT_MS = 20_000
        private const val DISCOVERY_TIMEOUT_MS = 6_000L
        private const val RESOLVE_TIMEOUT_MS = 5_000L

        /**
         * The listener lock uses this tag, while discovery creates its own lock object under
         * another tag. Releasing one therefore never drops the other.
         */
        const val MULTICAST_TAG = "posevideo-lan"
    }

    // Computed fresh on each read, not taken from the last published value.
    val available: Boolean get() = lanAvailable()

    fun start() {
        if (tick != null) return
        running = true
        watchWifi()
        // The loop refreshes immediately and then sleeps, so this first refresh and the poke below
        // both run. The gate serializes them, and a second refresh on an unchanged state changes
        // nothing.
        tick = scope.launch {
            while (isActive) {
                refreshSafely("tick")
                // Slower ticks while nothing is wanted and no listener is up.
                delay(if (wanted() || listener != null) TICK_MS else IDLE_TICK_MS)
            }
        }
        poke("start")
    }

    suspend fun stop() {
        // Cleared first so pokes and ticks already launched skip refresh once they reach the gate.
        running = false
        tick?.cancel(); tick = null
        unwatchWifi()
        // Taken under the gate so teardown cannot interleave with a cameraUp in progress. A
        // cameraUp that finishes binding after this sees running false and closes its own socket.
        refreshGate.withLock { cameraDown("stopped") }
        endpoints.clear()
        wifiAddress = null
        publishAvailability()
    }

    /** Something changed: reconcile now instead of at the next tick. */
    fun poke(why: String) {
        // Each poke launches its own coroutine. running is checked here and again inside the gate.
        scope.launch { if (running) refreshSafely(why) }
    }

    /** Dial [cameraId]'s latest advertisement; discovers it first if unknown. Throws on failure. */
    suspend fun openStream(cameraId: String): ByteStream {
        if (!lanAvailable()) throw IOException("no Wi-Fi network")
        // computeIfAbsent gives concurrent callers for one camera the same mutex. The second
        // caller waits, then usually finds the endpoint the first one cached.
        val gate = dials.computeIfAbsent(cameraId) { Mutex() }
        return gate.withLock {
            // A cached endpoint is tried first. remove(cameraId, known) drops the entry only if it
            // is still that same object.
            endpoints[cameraId]?.let { known ->
                try { return@withLock connect(known) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // The known endpoint failed → find it again.
                    endpoints.remove(cameraId, known)
                    report("event=lan endpoint failed host=${known.host} port=${known.port} reason=${e.message ?: e::class.simpleName}")
                }
            }
            // Discovery blocks up to the discovery timeout plus the resolve timeout while the
            // per-camera mutex is held.
            val endpoint = discover(cameraId) ?: throw IOException("camera not found on this Wi-Fi network")
            val stream = connect(endpoint)
            // Cached only after a connect succeeds, so a discovered but unreachable endpoint is
            // never stored.
            endpoints[cameraId] = endpoint
            report("event=lan dialed host=${endpoint.host} port=${endpoint.port}")
            stream
        }
    }

    // ---- album --------------------------------------------------------------

    /** Dial a specific peer by address — no mDNS, no [endpoints] cache. */
    suspend fun openStream(host: String, port: Int): ByteStream {
        if (!lanAvailable()) throw IOException("no Wi-Fi network")
        require(port in 1..65535) { "bad port $port" }
        // Connect failures propagate to the caller unchanged.
        return connect(Endpoint(host, port))
    }

    /**
     * One NSD browse over [timeoutMs], resolving every hit except our own
     * advertisement. Finds only services running during the browse.
     */
    suspend fun discoverAll(timeoutMs: Long): List<LanEndpoint> {
        val nsd = nsd ?: run { report("event=lan discovery unavailable"); return emptyList() }
        // Keyed by service name, so a service lost during the browse is dropped, and a service
        // re-found replaces its earlier info.
        val found = ConcurrentHashMap<String, NsdServiceInfo>()
        val lock = holdDiscoveryMulticast()
        val failed = AtomicBoolean(false)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                failed.set(true); report("event=lan discovery start failed code=$errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) { found[info.serviceName] = info }
            override fun onServiceLost(info: NsdServiceInfo) { found.remove(info.serviceName) }
        }
        // A synchronous throw from discoverServices means nothing started. The lock is then
        // released, and there is no discovery to stop.
        val started = runCatching { nsd.discoverServices(service.serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { report("event=lan discovery failed reason=${it.message}") }
            .isSuccess
        if (!started) {
            releaseDiscoveryMulticast(lock)
            return emptyList()
        }
        // The finally block stops discovery and releases the lock even when the delay is
        // cancelled.
        try {
            delay(timeoutMs)
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
            releaseDiscoveryMulticast(lock)
        }
        // A start failure reported through the callback discards anything found.
        if (failed.get()) return emptyList()
        val own = Ids.shortId(selfId)

        val results = mutableListOf<LanEndpoint>()
        // Resolves run one after another, each taking up to 5 s. With three hits the call can last
        // timeoutMs plus 15 s.
        for (info in found.values) {
            val id = lanShortIdOf(info.serviceName, service) ?: continue
            // Skips our own advertisement, whose short id is derived from selfId.
            if (id == own) continue
            val endpoint = resolve(nsd, info) ?: continue
            results += LanEndpoint(id, endpoint.host, endpoint.port)
        }
        return results
    }

    private suspend fun refreshSafely(why: String) {
        try {
            // Any failure except cancellation is logged and swallowed, so the tick loop and later
            // pokes keep running.
            refreshGate.withLock { if (running) refresh(why) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            report("event=lan refresh failed why=$why reason=${e.message ?: e::class.simpleName}")
        }
    }

    private suspend fun refresh(why: String) {
        val address = wifiLikeAddress()?.hostAddress
        // Cached endpoints are tied to the old network, so any address change, including to or
        // from null, clears them.
        if (address != wifiAddress) { endpoints.clear(); wifiAddress = address }
        publishAvailability()

        // Checked after availability is published, so availability is still reported while idle.
        if (!wanted()) {
            // Idle: leave no trace on the network - no socket, no advertisement.
            if (listener != null || multicast != null) cameraDown("not_wanted")
            return
        }
        val current = listener
        // With no listener, cameraUp does the whole bring-up and the remaining checks are skipped
        // for this pass.
        if (current == null) { cameraUp(why); return }

        // Re-read here rather than reusing the address above, because that address came from the
        // same scan and may now be stale.
        val now = wifiLikeAddress()
        if (now == null) { cameraDown("wifi_gone"); return }
        if (now != bound) {
            // Wi-Fi came back on a different address: the old listener answers nothing.
            report("event=lan rebind from=${bound?.hostAddress ?: "?"} to=${now.hostAddress}")
            cameraDown("address_changed")
            cameraUp(why)
            return
        }
        // Re-registers when the registration was dropped, for example by a failure callback, while
        // the listener stayed up.
        if (registration.current() == null) register(current.localPort, why)
    }

    private suspend fun cameraUp(why: String) {
        if (listener != null) return
        val address = wifiLikeAddress() ?: run { report("event=lan no_wifi why=$why"); return }
        var created: ServerSocket? = null
        try {
            // created is a var captured by the lambda, so a cancellation that arrives after the
            // bind can still close the socket.
            withContext(Dispatchers.IO) { created = bindServerSocket(address) }
        } catch (e: CancellationException) { runCatching { created?.close() }; throw e } catch (e: Exception) {
            report("event=lan listen failed host=${address.hostAddress} reason=${e.message ?: e::class.simpleName}")
            return
        }
        val socket = created ?: return
        // A socket that outlived the camera or the address it was bound for is dropped, not adopted.
        if (!running || !wanted()) {
            runCatching { socket.close() }
            report("event=lan abandoned why=$why reason=${if (!running) "stopped" else "not_wanted"}")
            return
        }
        val now = wifiLikeAddress()
        // The Wi-Fi address may have moved during the bind, leaving the socket on an address that
        // no longer routes.
        if (now != address) {
            runCatching { socket.close() }
            report("event=lan abandoned why=$why reason=address address=${now?.hostAddress ?: "none"}")
            return
        }
        listener = socket
        bound = address
        holdMulticast()
        // The loop ends when accept throws, which happens once cameraDown closes the socket. Each
        // client is handed to onStream on an IO thread.
        accepting = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                onStream(SocketByteStream(client, READ_TIMEOUT_MS))
            }
        }
        register(socket.localPort, why)
        report("event=lan listening host=${address.hostAddress} port=${socket.localPort} why=$why")
        // A last check for a stop or not-wanted state that arrived while registering. cameraDown
        // undoes everything just set up.
        if (!running || !wanted()) cameraDown("stopped_during_up")
    }

    // Backlog is 50. A service without a fixed port, such as ALBUM, always binds an ephemeral
    // port. A service with one, such as CHAT, falls back to an ephemeral port when its fixed port
    // is taken.
    internal fun bindServerSocket(address: InetAddress): ServerSocket {
        val fixed = service.fixedPort
        if (fixed == null) return ServerSocket(0, 50, address)
        return try {
            ServerSocket(fixed, 50, address)
        } catch (e: Exception) {
            // Fall back to an ephemeral port rather than no listener.
            report("event=lan fixed_port failed port=$fixed reason=${e.message ?: e::class.simpleName}")
            ServerSocket(0, 50, address)
        }
    }

    // Safe to call repeatedly. Fields are cleared before the socket is closed, and closing the
    // socket makes the pending accept throw, which ends the accept loop. The log line appears only
    // when a listener existed.
    internal fun cameraDown(reason: String) {
        val socket = listener
        listener = null
        bound = null
        accepting?.cancel()
        accepting = null
        runCatching { socket?.close() }
        unregister()
        releaseMulticast()
        if (socket != null) report("event=lan down reason=$reason")
    }

    private fun register(port: Int, why: String) {
        val nsd = nsd ?: return
        // Skipped while a registration is held, so repeated refreshes never register twice.
        if (registration.current() != null) return
        val short = Ids.shortId(selfId)
        // The instance name carries the short id that lanShortIdOf parses back. The TXT record
        // repeats it under the key "id".
        val info = NsdServiceInfo().apply {
            serviceName = service.instanceName(short)
            serviceType = service.serviceType
            setPort(port)
            setAttribute("v", "1")
            setAttribute("id", short)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                report("event=lan registered name=${info.serviceName} why=$why")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                report("event=lan registration failed code=$errorCode why=$why")
                // Identity check, so a late failure from an older listener cannot clear a newer
                // registration. The next refresh registers again.
                if (registration.current() === this) registration.clear()
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        // A registration is held as soon as registerService returns. An asynchronous failure
        // arrives later through onRegistrationFailed.
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onSuccess { registration.hold(listener) }
            .onFailure { report("event=lan registration failed reason=${it.message}") }
    }

    private fun unregister() {
        val nsd = nsd ?: return
        // Any error from unregisterService is ignored, and the holder is cleared regardless.
        registration.current()?.let { runCatching { nsd.unregisterService(it) } }
        registration.clear()
    }

    // ---- dialling -----------------------------------------------------------

    internal class Endpoint(val host: String, val port: Int)

    private suspend fun discover(cameraId: String): Endpoint? {
        val nsd = nsd ?: run { report("event=lan discovery unavailable"); return null }
        val service = CompletableDeferred<NsdServiceInfo>()
        val lock = holdDiscoveryMulticast()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                service.completeExceptionally(IOException("mDNS discovery failed: $errorCode"))
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            // The first matching instance wins. Later complete calls on the deferred do nothing.
            override fun onServiceFound(info: NsdServiceInfo) {
                if (matchesLanInstance(info.serviceName, cameraId, this@LanLink.service)) service.complete(info)
            }
        }
        try {
            runCatching { nsd.discoverServices(this.service.serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { report("event=lan discovery failed reason=${it.message}"); return null }
            val info = try {
                // A failed discovery counts as not found.
                withTimeoutOrNull(DISCOVERY_TIMEOUT_MS) { service.await() }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                report("event=lan discovery failed reason=${e.message ?: e::class.simpleName}")
                null
            } ?: return null
            // Resolve runs while discovery is still active. Discovery is stopped only in the
            // finally block.
            return resolve(nsd, info)
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
            releaseDiscoveryMulticast(lock)
        }
    }

    /** Resolves [info] to a dialable endpoint; null on failure or timeout. */
    private suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): Endpoint? {
        val result = CompletableDeferred<NsdServiceInfo>()
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                report("event=lan resolve failed code=$errorCode")
                result.completeExceptionally(IOException("mDNS resolve failed: $errorCode"))
            }
            override fun onServiceResolved(info: NsdServiceInfo) { result.complete(info) }
        }
        // A synchronous throw gives null at once. Otherwise the listener completes the deferred,
        // or the timeout yields null.
        runCatching { nsd.resolveService(info, resolveListener) }
            .onFailure { report("event=lan resolve failed reason=${it.message}"); return null }
        val resolved = try {
            withTimeoutOrNull(RESOLVE_TIMEOUT_MS) { result.await() }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            report("event=lan resolve failed reason=${e.message ?: e::class.simpleName}")
            null
        } ?: return null
        val host = hostOf(resolved) ?: return null
        // Ports outside 1..65535, including an unset 0, make the result null.
        val port = resolved.port.takeIf { it in 1..65535 } ?: return null
        return Endpoint(host, port)
    }

    @Suppress("DEPRECATION")
    private fun hostOf(info: NsdServiceInfo): String? {
        // From API 34, hostAddresses is used, preferring the first IPv4 address and falling back
        // to the first address of any kind. Otherwise the deprecated host field is read.
        if (Build.VERSION.SDK_INT >= 34) {
            info.hostAddresses.firstOrNull { it is Inet4Address }?.hostAddress?.let { return it }
            info.hostAddresses.firstOrNull()?.hostAddress?.let { return it }
        }
        return info.host?.hostAddress
    }

    /** Dials [endpoint] over the Wi-Fi network. */
    private suspend fun connect(endpoint: Endpoint): SocketByteStream {
        val socket = Socket()
        try {
            // Bound before connecting so traffic leaves through Wi-Fi even when another network is
            // the default.
            forceWifiEgress(socket)
            connectOn(socket, endpoint)
            return SocketByteStream(socket, READ_TIMEOUT_MS)
        } catch (e: CancellationException) { runCatching { socket.close() }; throw e } catch (e: Exception) {
            runCatching { socket.close() }
            report("event=lan connect failed host=${endpoint.host} port=${endpoint.port} reason=${e.message ?: e::class.simpleName}")
            throw e
        }
    }

    @Suppress("DEPRECATION")
    private fun forceWifiEgress(socket: Socket) {
        val network = wifiNetwork()
        // Network.bindSocket routes the socket over that network.
        if (network != null) { network.bindSocket(socket); return }
        // No Wi-Fi Network object: bind the source address to the Wi-Fi interface instead.
        val address = wifiLikeAddress() ?: throw IOException("no Wi-Fi network")
        // Port 0 lets the system pick the local port. Only the source address is pinned.
        socket.bind(InetSocketAddress(address, 0))
    }

    /** Blocking connect on an IO thread; cancelling closes the socket. */
    private suspend fun connectOn(socket: Socket, endpoint: Endpoint) {
        // The blocking connect runs on an IO thread. Cancelling the coroutine closes the socket,
        // which makes connect throw on that thread.
        suspendCancellableCoroutine<Unit> { cont ->
            cont.invokeOnCancellation { runCatching { socket.close() } }
            Dispatchers.IO.asExecutor().execute {
                try { socket.connect(InetSocketAddress(endpoint.host, endpoint.port), CONNECT_TIMEOUT_MS); cont.resume(Unit) }
                catch (e: Exception) { cont.resumeWithException(e) }
            }
        }
    }

    // ---- network + multicast plumbing ---------------------------------------

    private fun watchWifi() {
        val cm = connectivity ?: return
        if (networkCallback != null) return
        // Only networks with Wi-Fi transport trigger these callbacks.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                publishAvailability()
                // The callbacks run on a ConnectivityManager thread, so they poke instead of
                // refreshing inline.
                poke("wifi_available")
            }
            override fun onLost(network: Network) {
                // Cleared at once, so a dial racing the next refresh does not reuse endpoints from
                // the lost network.
                endpoints.clear()
                wifiAddress = null
                publishAvailability()
                poke("wifi_lost")
            }
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                publishAvailability()
                poke("wifi_link")
            }
        }
        // networkCallback is set only after a successful registration, so unwatchWifi never
        // unregisters a callback that was never registered.
        runCatching { cm.registerNetworkCallback(request, callback) }
            .onSuccess { networkCallback = callback }
            .onFailure { report("event=lan network callback unavailable reason=${it.message}") }
    }

    private fun unwatchWifi() {
        val cm = connectivity ?: return
        networkCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        networkCallback = null
    }

    /** The `Network` whose transport is Wi-Fi; bind / route against exactly this. */
    @Suppress("DEPRECATION")
    private fun wifiNetwork(): Network? {
        val cm = connectivity ?: return null
        return runCatching {
            // Takes the first network with Wi-Fi transport. Any exception yields null.
            cm.allNetworks
                .firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
        }.getOrNull()
    }

    // True if either an interface address or a Wi-Fi Network is present, so one of the two is
    // enough.
    private fun lanAvailable(): Boolean = wifiLikeAddress() != null || wifiNetwork() != null

    @Synchronized
    private fun publishAvailability() {
        val now = lanAvailable()
        if (publishedAvailable == now) return
        publishedAvailable = now
        report("event=lan available=$now")
        runCatching { onAvailability?.invoke(now) }
    }

    /**
     * The device's Wi-Fi address: the first non-loopback IPv4 on an up,
     * non-loopback interface named wlan*, ap* or swlan*.
     */
    private fun wifiLikeAddress(): InetAddress? = runCatching {
        // For example, "wlan0" and "ap0" pass the name filter while "rmnet0" does not. Any
        // exception yields null.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .filter {
                val name = it.name.orEmpty()
                name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")
            }
            .flatMap { it.inetAddresses.toList().asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
    }.getOrNull()

    private fun holdMulticast() {
        if (multicast != null) return
        val lock = runCatching {
            // The lock is not reference counted, so a single release frees it however many times
            // it was acquired.
            wifi?.createMulticastLock(MULTICAST_TAG)?.apply { setReferenceCounted(false) }
        }.getOrNull() ?: return
        // The lock is stored even if acquire throws. releaseMulticast checks isHeld before
        // releasing.
        runCatching { lock.acquire() }
        multicast = lock
    }

    private fun releaseMulticast() {
        multicast?.let { lock -> runCatching { if (lock.isHeld) lock.release() } }
        multicast = null
    }

    /** Transient per-scan multicast lock for discovery — a lock, not a flag. */
    private fun holdDiscoveryMulticast(): WifiManager.MulticastLock? = runCatching {
        // A fresh lock is made for each scan, and each caller releases its own lock in a finally
        // block or on an early return.
        wifi?.createMulticastLock("posevideo-lan-rider")?.apply { setReferenceCounted(false); acquire() }
    }.getOrNull()

    private fun releaseDiscoveryMulticast(lock: WifiManager.MulticastLock?) {
        runCatching { if (lock?.isHeld == true) lock.release() }
    }
}
