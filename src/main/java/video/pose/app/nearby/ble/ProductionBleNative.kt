package video.pose.app.nearby.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import video.pose.core.transfer.ControlLink

/**
 * Wires the native BLE scanner, advertiser and GATT server behind the owner's
 * [ProductionBleSessionOwner.Native] seam. Every member delegates to one of these native participants.
 */
class ProductionBleNative(
    private val context: Context,
    private val scope: CoroutineScope,
    deviceId: String,
    private val incoming: (ControlLink) -> Boolean,
    onPeerSeen: (String) -> Unit,
    private val flags: () -> AdvertFlags,
) : ProductionBleSessionOwner.Native {

    internal val scanner = BleScanner(context).also { it.onSighting = { peer, _ -> onPeerSeen(peer) } }
    internal val advertiser = BleAdvertiser(context, deviceId)
    // Every link the server accepts is offered to the owner through [admit].
    internal val server = BleGattServer(context, scope, ::admit)
    // Production resolves the live BluetoothDevice from the scanner and dials it directly; both are
    // replaceable so tests can substitute them without a real GATT link.
    internal var deviceFor: (String) -> BluetoothDevice? = scanner::deviceFor
    internal var dial: suspend (BluetoothDevice, (GattClientLink) -> Unit) -> GattClientLink =
        { device, onAttemptOwned -> GattClientLink.connect(context, device, onAttemptOwned) }
    /**
     * Client-role links produced by an outbound dial, by identity. While a link is held here the server
     * keeps its dialled address held; closing the link releases it.
     */
    private val dialled = ConcurrentHashMap.newKeySet<GattClientLink>()

    private fun admit(link: ControlLink) {
        if (incoming(link)) return
        // The owner refused the link: fence it immediately and keep the full teardown off the caller's stack.
        fenceLink(link)
        // A failing close is dropped here because it has no caller to report to.
        scope.launch(Dispatchers.IO) { runCatching { closeLink(link) } }
    }

    override fun start(peerHints: Map<String, String>): Boolean {
        val current = flags()
        // Throws before any participant is started.
        require(!current.lanUp && !current.pairingHost) {
            "BLE control advertises neither LAN nor a pairing host"
        }
        // Seed the scanner with the known peers before anything runs.
        scanner.setPairedPeers(peerHints)
        if (!server.start()) return false
        if (!scanner.start()) return false
        // Already advertising the same flags: nothing to restart.
        if (advertised == current && advertiser.isAdvertising) return true
        val wasAdvertising = advertiser.start(current)
        // Flags are remembered only on success, so a failed start is always retried in full.
        advertised = if (wasAdvertising) current else null
        return wasAdvertising
    }

    /**
     * Written by pauseDiscovery and fenceCleanup and read by start, possibly on different threads.
     */
    @Volatile private var advertised: AdvertFlags? = null

    override fun pauseDiscovery() {
        advertised = null
        scanner.stop()
        advertiser.stop()
    }

    override suspend fun connect(peer: String, abandoned: Job): ProductionBleSessionOwner.ConnectionResult {
        val device = deviceFor(peer)
            ?: return ProductionBleSessionOwner.ConnectionResult(null, ApplicationCleanupResult.neverAcquired())
        val peerAddress = device.address
        // Hold the dialled address on the server until the link is either retained in `dialled` or the dial ends.
        if (peerAddress != null) {
            server.holdDialled(peerAddress)
        }
        var linkRetainedByDialled = false
        try {
            // A failed or cancelled dial must not cancel the caller; await rethrows its failure,
            // which the catch below turns into a result.
            return supervisorScope {
                // The dial callback appends while the abandonment handler may be iterating on
                // another thread, so the list must tolerate concurrent reads and writes.
                val attempts = CopyOnWriteArrayList<GattClientLink>()
                val dialling = async {
                    // Every owned attempt is recorded; an attempt made after abandonment cancels the dial.
                    dial(device) { attempt ->
                        attempts += attempt
                        // The attempt is recorded before this check, so a dial abandoned before
                        // the watcher below is registered still has its cleanup counted in the
                        // result.
                        if (abandoned.isCompleted) throw CancellationException("BLE dial abandoned")
                    }
                }
                // On abandonment fence every recorded attempt and cancel the dial.
                val watchAbandonment = abandoned.invokeOnCompletion {
                    // If abandoned is already complete, this handler runs at once; attempts
                    // recorded after that are stopped by the check in the dial callback instead.
                    attempts.forEach { it.fenceCleanup() }
                    dialling.cancel()
                }
                try {
                    // Cancellation from the abandonment handler also arrives here and becomes a
                    // null-link result rather than an exception.
                    val link = dialling.await()
                    if (peerAddress != null) {
                        dialled += link
                        // From here the hold belongs to the link and is released by closeLink. A
                        // device with no address is never held and never tracked.
                        linkRetainedByDialled = true
                    }
                    ProductionBleSessionOwner.ConnectionResult(link)
                } catch (signal: Exception) {
                    // No link: report the combined cleanup of every attempt made.
                    val cleanup = if (attempts.isEmpty()) {
                        ApplicationCleanupResult.neverAcquired()
                    } else {
                        ApplicationCleanupResult.combine(attempts.map { it.cleanupResult })
                    }
                    ProductionBleSessionOwner.ConnectionResult(null, cleanup)
                } finally {
                    // Disposing stops a later abandonment from fencing a link that has already
                    // been returned to the caller.
                    watchAbandonment.dispose()
                }
            }
        } finally {
            // Releases the hold on every path where no link kept it, including failure and
            // cancellation.
            if (!linkRetainedByDialled && peerAddress != null) {
                server.releaseDialled(peerAddress)
            }
        }
    }

    override fun fenceCleanup() {
        advertised = null
        scanner.fenceCleanup()
        advertiser.fenceCleanup()
        server.fenceCleanup()
    }

    override suspend fun stop(): ApplicationCleanupResult = coroutineScope {
        // Fences every participant before waiting, so each stops taking new work first.
        fenceCleanup()
        val parts = listOf(
            async { runCatching { scanner.stopAndAwaitCleanup() } },
            async { runCatching { advertiser.stopAndAwaitCleanup() } },
            async { runCatching { server.stopAndAwaitCleanup() } },
        )
        // A participant whose stop throws counts as unconfirmed instead of failing the whole stop.
        ApplicationCleanupResult.combine(
            parts.map { it.await().getOrDefault(ApplicationCleanupResult.unconfirmed()) }
        )
    }

    override fun fenceLink(link: ControlLink) {
        when (link) {
            is GattClientLink -> link.fenceCleanup()
            is BleGattServer.GattServerLink -> link.fenceCleanup()
            else -> Unit
        }
    }

    override suspend fun closeLink(link: ControlLink): ApplicationCleanupResult = when (link) {
        is GattClientLink -> try {
            link.closeAndReport()
        } finally {
            // Release the server's dialled-address hold on every outcome, including a close failure.
            if (dialled.remove(link)) server.releaseDialled(link.peerHint)
        }
        is BleGattServer.GattServerLink -> link.closeAndReport()
        else -> {
            // Unknown link types cannot confirm their cleanup.
            link.close()
            ApplicationCleanupResult.unconfirmed()
        }
    }

    override suspend fun restartLink(link: ControlLink, first: ByteArray): Boolean = when (link) {
        is BleGattServer.GattServerLink -> server.restartLink(link, first)
        else -> false
    }

    override fun linkCleanup(link: ControlLink): ApplicationCleanupResult = when (link) {
        is GattClientLink -> link.cleanupResult
        is BleGattServer.GattServerLink -> link.cleanupResult
        else -> ApplicationCleanupResult.unconfirmed()
    }

    /**
     * The application context keeps the seam from holding on to a shorter-lived context.
     */
    companion object {
        /**
         * Returns a factory that builds the native seam on the application context once the owner's
         * incoming-link handler is known.
         */
        fun factory(
            context: Context,
            scope: CoroutineScope,
            deviceId: String,
            onPeerSeen: (String) -> Unit,
            flags: () -> AdvertFlags,
        ): (((ControlLink) -> Boolean) -> ProductionBleSessionOwner.Native) = { incoming ->
            ProductionBleNative(context.applicationContext, scope, deviceId, incoming, onPeerSeen, flags)
        }
    }
}
