/*
 * Wraps Android Wi-Fi Aware discovery and data-path networking behind the lab radio and socket
 * interfaces, and adds TCP sockets over the network it yields. Control runs attach, then an
 * Attached session, then publish or subscribe, where Callback forwards framework events to the
 * DiscoveryListener and wraps each started session in Discovery. From Discovery, requestNetwork
 * reports a Net through onAvailable and a PeerAddress through onCapabilitiesChanged, and
 * Net.connect or Server.accept hands back a Sock. Framework callbacks and posted failures run on
 * handler, while blocking socket work runs on io. Suspending calls bridge the two through
 * cancellable coroutines.
 */
package video.pose.app.lab.aware

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import video.pose.core.transfer.ByteStream

/**
 * Wi-Fi Aware implementation of [LabRadio] and [LabSockets]. Every discovery callback hands up a
 * [LabPeer] wrapping the [PeerHandle] plus a debug label.
 *
 * Runtime failures thrown by the framework while attaching, starting a session or requesting a
 * network are caught, reported through [diagnostic] and surfaced to the listener as failures.
 *
 * `@SuppressLint("MissingPermission")`: the Aware permissions are held by the caller.
 */
@SuppressLint("MissingPermission")
internal class AndroidLabRadio(
    context: Context,
    private val handler: Handler,
    private val io: Executor,
    private val diagnostic: (where: String, message: String) -> Unit,
) : LabRadio, LabSockets {
    /**
     * The application context is kept so that the registered receiver and the system services are
     * bound to the application's lifetime rather than to the context that was passed in.
     */
    private val context = context.applicationContext
    /**
     * This is null on devices without Wi-Fi Aware, so every use goes through a null check.
     */
    private val aware = this.context.getSystemService(WifiAwareManager::class.java)
    /**
     * The !! makes construction throw if the service is missing, because network requests cannot
     * work without it.
     */
    private val connectivity: ConnectivityManager = this.context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * This is false both when the manager is null and when Aware is currently switched off.
     */
    override fun available(): Boolean = aware?.isAvailable == true

    /**
     * Instant communication mode needs API 33 and must also be reported as supported by the
     * hardware characteristics.
     */
    override fun instantSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            aware?.characteristics?.isInstantCommunicationModeSupported == true

    override fun attach(listener: AttachListener) {
        val manager = aware
        if (manager == null) {
            // Posting the failure keeps it asynchronous and on the handler thread, which matches
            // the framework callback path.
            handler.post { listener.onAttachFailed() }
            return
        }
        try {
            manager.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) = listener.onAttached(Attached(session))
                override fun onAttachFailed() = listener.onAttachFailed()
            }, handler)
        } catch (error: RuntimeException) {
            diagnostic("attach", "${error::class.simpleName}: ${error.message}")
            handler.post { listener.onAttachFailed() }
        }
    }

    /**
     * The availability is re-read through available() on each broadcast instead of from the
     * intent, and the returned lambda unregisters the receiver.
     */
    override fun watchAvailability(onChange: (Boolean) -> Unit): () -> Unit {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onChange(available())
        }
        ContextCompat.registerReceiver(
            context, receiver,
            IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED), null, handler,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Call the returned lambda only once, because unregistering an already removed receiver
        // throws IllegalArgumentException.
        return { context.unregisterReceiver(receiver) }
    }

    /**
     * Port 0 lets the system pick a free port, which callers read back through Server.port.
     */
    override fun listen(): LabServer = Server(ServerSocket(0))

    private inner class Attached(private val session: WifiAwareSession) : LabAttachSession {
        override fun publish(serviceName: String, ssi: ByteArray, instant: Boolean,
                             instantBand: Int, listener: DiscoveryListener) =
            start("publish", listener) {
                // Unsolicited publishing pairs with the passive subscriber below, and the
                // terminate notification makes onSessionTerminated reach listener.onTerminated.
                val config = PublishConfig.Builder()
                    .setServiceName(serviceName).setServiceSpecificInfo(ssi)
                    .setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED)
                    .setTerminateNotificationEnabled(true)
                if (instant && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The band is translated by instantBand, so 5 becomes 2 and any other value
                    // becomes 1.
                    config.setInstantCommunicationModeEnabled(true, instantBand(instantBand))
                }
                session.publish(config.build(), Callback(listener), handler)
            }

        override fun subscribe(serviceName: String, instant: Boolean, instantBand: Int,
                               listener: DiscoveryListener) = start("subscribe", listener) {
            // A passive subscriber only listens for unsolicited publishes and sends nothing to
            // find them.
            val config = SubscribeConfig.Builder()
                .setServiceName(serviceName).setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE)
                .setTerminateNotificationEnabled(true)
            if (instant && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                config.setInstantCommunicationModeEnabled(true, instantBand(instantBand))
            }
            session.subscribe(config.build(), Callback(listener), handler)
        }

        // Config failures thrown synchronously are reported through the same onConfigFailed path
        // as the framework's asynchronous onSessionConfigFailed.
        private fun start(what: String, listener: DiscoveryListener, block: () -> Unit) {
            try {
                block()
            } catch (error: RuntimeException) {
                diagnostic(what, "${error::class.simpleName}: ${error.message}")
                handler.post { listener.onConfigFailed() }
            }
        }

        override fun close() = session.close()
    }

    private inner class Callback(private val listener: DiscoveryListener) : DiscoverySessionCallback() {
        override fun onPublishStarted(session: PublishDiscoverySession) = listener.onStarted(Discovery(session))
        override fun onSubscribeStarted(session: SubscribeDiscoverySession) = listener.onStarted(Discovery(session))
        override fun onSessionConfigFailed() = listener.onConfigFailed()
        override fun onSessionTerminated() = listener.onTerminated()
        /**
         * A null service-specific info or message becomes an empty array, so listeners never
         * receive null.
         */
        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?,
                                         matchFilter: MutableList<ByteArray>?) =
            listener.onDiscovered(peer(peerHandle), serviceSpecificInfo ?: ByteArray(0))
        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray?) =
            listener.onMessage(peer(peerHandle), message ?: ByteArray(0))
        override fun onMessageSendSucceeded(messageId: Int) = listener.onSendResult(messageId, true)
        override fun onMessageSendFailed(messageId: Int) = listener.onSendResult(messageId, false)
    }

    private inner class Discovery(private val session: DiscoverySession) : LabDiscoverySession {
        /**
         * The token is cast back to PeerHandle, so the peer must come from this class's peer()
         * function.
         */
        override fun send(peer: LabPeer, messageId: Int, message: ByteArray) =
            session.sendMessage(peer.token as PeerHandle, messageId, message)

        override fun requestNetwork(peer: LabPeer, timeoutMs: Int, listener: NetworkListener): LabNetworkRequest {
            // Below API 29 the request is refused, and the returned handle is a no-op so callers
            // can still close it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                diagnostic("request-network", "needs API 29 for WifiAwareNetworkInfo")
                handler.post { listener.onUnavailable() }
                return LabNetworkRequest {}
            }
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = listener.onAvailable(Net(network))
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    // Capability updates without Aware transport info or a peer IPv6 address are
                    // ignored, so onPeerAddress fires only once an address is known.
                    val peerInfo = capabilities.transportInfo as? WifiAwareNetworkInfo ?: return
                    val inet6 = peerInfo.peerIpv6Addr ?: return
                    // The text can be empty, while the token keeps the scoped Inet6Address that
                    // Net.connect needs.
                    listener.onPeerAddress(PeerAddress(
                        text = inet6.hostAddress ?: "",
                        interfaceName = inet6.scopedInterface?.name, token = inet6,
                    ))
                }
                override fun onUnavailable() = listener.onUnavailable()
                override fun onLost(network: Network) = listener.onLost()
            }
            return try {
                val specifier = WifiAwareNetworkSpecifier.Builder(session, peer.token as PeerHandle).build()
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    .setNetworkSpecifier(specifier).build()
                // If no network comes up within timeoutMs, the framework calls onUnavailable.
                connectivity.requestNetwork(request, callback, handler, timeoutMs)
                // Closing this handle unregisters the callback, which releases the requested
                // network.
                LabNetworkRequest { connectivity.unregisterNetworkCallback(callback) }
            } catch (error: RuntimeException) {
                diagnostic("request-network", "${error::class.simpleName}: ${error.message}")
                handler.post { listener.onUnavailable() }
                LabNetworkRequest {}
            }
        }

        override fun close() = session.close()
    }

    private inner class Net(private val network: Network) : LabNetwork {
        /**
         * The socket comes from the network's factory so that it is bound to the Aware network;
         * only the blocking connect runs on io, and cancelling closes the socket to abort that
         * connect.
         */
        override suspend fun connect(address: PeerAddress, port: Int, timeoutMs: Int): LabSocket =
            suspendCancellableCoroutine { continuation ->
                val socket = try {
                    network.socketFactory.createSocket()
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                    return@suspendCancellableCoroutine
                }
                continuation.invokeOnCancellation { socket.runCatching { close() } }
                io.execute {
                    try {
                        // The token must be the Inet6Address delivered through onPeerAddress, or
                        // the cast throws and the error resumes the caller.
                        socket.connect(InetSocketAddress(address.token as Inet6Address, port), timeoutMs)
                        // If the coroutine was already cancelled, the onCancellation lambda closes
                        // the Sock that arrived too late.
                        continuation.resume(Sock(socket)) { _, late, _ -> late.close() }
                    } catch (error: Throwable) {
                        socket.runCatching { close() }
                        continuation.resumeWithException(error)
                    }
                }
            }
    }

    private inner class Server(private val server: ServerSocket) : LabServer {
        override val port: Int get() = server.localPort

        /**
         * Each pending accept occupies one io thread, and closing the server makes a blocked
         * accept throw, which resumes the caller with that error.
         */
        override suspend fun accept(): LabSocket = suspendCancellableCoroutine { continuation ->
            io.execute {
                try {
                    val socket = server.accept()
                    continuation.resume(Sock(socket)) { _, late, _ -> late.close() }
                } catch (error: Throwable) {
                    continuation.resumeWithException(error)
                }
            }
        }

        override fun close() = server.close()
    }

    private inner class Sock(private val socket: Socket) : LabSocket {
        init {
            // Disabling Nagle sends small frames at once, and the read timeout makes a silent
            // peer's read throw SocketTimeoutException after 20 seconds.
            socket.tcpNoDelay = true
            socket.soTimeout = READ_TIMEOUT_MS
        }
        override val stream: ByteStream = SocketStream(socket, io)
        /**
         * Each address is captured once at construction and is empty when unknown.
         */
        override val local: String = socket.localAddress?.hostAddress ?: ""
        override val remote: String = socket.inetAddress?.hostAddress ?: ""
        override fun close() = socket.close()
    }

    /** Runs blocking socket I/O on [io]; cancelling the caller closes the socket to unblock it. */
    private class SocketStream(private val socket: Socket, private val io: Executor) : ByteStream {
        /**
         * A 64 KiB buffer cuts the number of socket reads made by the readExact loop.
         */
        private val input = BufferedInputStream(socket.getInputStream(), 65536)
        private val output: OutputStream = socket.getOutputStream()

        override suspend fun write(bytes: ByteArray) {
            blocking {
                output.write(bytes)
                // Flushing inside the blocking block means write resumes only after the bytes have
                // been handed to the socket.
                output.flush()
            }
        }

        /**
         * This loops because read may return fewer bytes than asked, for example 4 and then 6 when
         * n is 10; when n is 0 it returns an empty array at once, and if the peer closes early it
         * throws EOFException with the count read so far.
         */
        override suspend fun readExact(n: Int): ByteArray = blocking {
            val out = ByteArray(n)
            var at = 0
            while (at < n) {
                val read = input.read(out, at, n - at)
                if (read < 0) throw EOFException("peer closed after $at of $n bytes")
                at += read
            }
            out
        }

        /**
         * Close errors are swallowed so that closing an already broken stream does not throw.
         */
        override suspend fun close() {
            runCatching { socket.close() }
        }

        /**
         * Cancelling any single read or write closes the whole socket, so the stream is unusable
         * after a cancellation.
         */
        private suspend fun <T> blocking(block: () -> T): T = suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { runCatching { socket.close() } }
            io.execute {
                try {
                    continuation.resume(block())
                } catch (error: Throwable) {
                    continuation.resumeWithException(error)
                }
            }
        }
    }

    // Aware instant-mode band codes: 2 selects 5 GHz, 1 selects 2.4 GHz.
    private fun instantBand(band: Int): Int =
        if (band == 5) 2 else 1

    /**
     * The label is the handle's hash code in hex, so 255 gives "peer#ff"; equal handles share a
     * label, but distinct handles are not guaranteed distinct labels.
     */
    private fun peer(handle: PeerHandle): LabPeer =
        LabPeer(token = handle, label = "peer#${Integer.toHexString(handle.hashCode())}")

    /**
     * This is applied as the SO_TIMEOUT of every Sock, in milliseconds.
     */
    companion object { const val READ_TIMEOUT_MS = 20_000 }
}
